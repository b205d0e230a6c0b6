/*
 * Callback contract passing one MailsModel instance to the implementer's getDialogAction method.
 */
package com.vallelia.authshield.interfaces;

import com.vallelia.authshield.util.MailsModel;

public interface dialogAction {

    void getDialogAction(MailsModel mails);

}
