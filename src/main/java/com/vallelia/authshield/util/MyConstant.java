/*
 * Shared static values used across the app: process-wide flags such as isPrintException, the
 * labels and keys for external-sensor registration, and long user-facing license and help texts.
 * Fields without final are mutable, so any code can change them at runtime. Every one of them
 * resets to its initial value when the process restarts, because none is persisted.
 */
package com.vallelia.authshield.util;

/**
 * This class contains all the constants.
 */
public class MyConstant {

    /**
     * Non-final and initially true. Its value is whatever code last assigned to it, and it is
     * shared by the whole process.
     */
    public static boolean APP_BACKGROUND = true;

    /**
     * Its value equals its own name, so it can serve as a key, but because it is non-final it can
     * be reassigned.
     */
    public static String PROM_RESPONSE = "PROM_RESPONSE";

    /**
     * DEREGISTER_MORPHO_STRING is final while REGISTER_MORPHO_STRING below is not, so only the
     * register label can be changed at runtime.
     */
    public static final String DEREGISTER_MORPHO_STRING = "De-Register External Sensor";
    public static final String REGISTER_MORPHO_SCANNER = "REGISTER_MORPHO_SCANNER";
    public static final String MORPHO = "morpho";
    public static final String PRECESION = "precesion";
    public static String REGISTER_MORPHO_STRING = "Register External Sensor";

    /**
     * Defaults to false, so guarded printStackTrace calls, such as those in IpLogicOnlyService and
     * KeyGeneration, stay silent until some code sets it to true.
     */
    public static boolean isPrintException;

    /**
     * Mixes HTML tags (<u> and <br>) with plain newlines, so its layout is right only when
     * rendered as HTML, where the <br> tags break the lines and the newline counts as whitespace.
     * Each \\' in the source puts a backslash followed by an apostrophe into the string.
     */
    public static String licenseTermsText = "<u>COPYRIGHTS:</u>\n<br>Copyright 2017 Example Software Corp. All Rights Reserved.<br>This software may not, in whole or in any part, " +
            "be copied, reproduced, transmitted, translated (into any " +
            " language, natural or computer), stored in a retrieval system, reduced to any electronic medium or machine readable " +
            " format, or by any other form or means without prior consent, in writing, from Example Software Corp. " +
            "You are granted a limited license to use this software. The software may be used or copied only in accordance with " +
            "the terms of that license, which is described in the following paragraphs." +
            "<br><br><u>TRADEMARKS:</u><br>Example Software Corp & all associated logos." +
            "<br><br><u>LICENSE:</u><br>\"THE SOFTWARE\" shall be taken to mean the software contained in this app and any subsequent versions or upgrades received as a result of having purchased this app. " +
            "\"BUYER\" shall be taken as the original purchaser of the software or the end user of the application as the case applies. " +
            "Buyer has the non-exclusive right to the use of software only on a single device. " +
            "Buyer may not electronically  transfer the program from one device to another over any type of network. " +
            "Buyer may not distribute copies  of the software or the accompanying documentation to others either for a fee or without charge. " +
            "Buyer may not modify or translate the program or documentation. " +
            "User may not disassemble the program or allow it to be disassembled  into its constituent source code. " +
            "Buyer\\'s use of the software indicates his/her acceptance of these terms and conditions. If buyer does not agree to these conditions, " +
            "he is to return the distribution media, documentation, and associated materials to the vendor from whom the software was purchased, " +
            "and/or uninstall the software from the device, and erase the software " +
            " from any and all storage devices upon which it may have been installed." +
            "<br>This license agreement shall be governed by the laws of Delhi High Court and shall inure to the benefit of Example Software Corp or its assigns." +
            "<br><br><u>DISCLAIMER / LIMITATION OF LIABILITY:</u><br>Buyer acknowledges that the software may not be free from defects and may not satisfy all of buyer\\'s needs. " +
            "Example Software Corp labs warrant all media on which the software is distributed for 60 days to be free from defects in normal use. " +
            "The software and any accompanying written materials are licensed \"AS IS\". Buyer\\'s exclusive remedy during the warranty period (if any) shall consist of replacement of distribution media if determined to be faulty. " +
            "In no event will Example Software Corp be liable for direct, indirect, incidental or consequential damage or damages " +
            "resulting from loss of use, or loss of anticipated profits resulting from any defect in the software, " +
            "even if it has been advised of the possibility of such damage." +
            "<br><br><u>SPECIFIC RESTRICTIONS:</u><br>In accordance with the COMPUTER SOFTWARE RENTAL ACT OF 1990, " +
            "this software may not be rented, lent or leased. " +
            "The software and accompanying documentation may not be provided by a \"Backup Service\" or any other vendor " +
            "which does not provide an original package as composed of Example Software Corp, " +
            "including but not limited to all original distribution media, documentation,  registration cards, and insertions.";
    /**
     * Defaults to false. Like the other mutable flags, it lasts only as long as the process.
     */
    public static boolean isFirstTime;
    /**
     * Plain text with no HTML, unlike the license text. Lines are separated by \n, a line holding
     * a single space marks a paragraph gap, and "* " starts each bullet.
     */
    public static String denyMailHelpContent = "Use this option if you are connected to an insecure network and you do not wish to access your emails at all.\n" +
            " \n" +
            "Some examples of insecure networks are:\n" +
            " \n" +
            "* public/open WiFis like ones at the airport, railway stations etc.\n" +
            "* Connections to untrusted Mobile Hotspots\n" +
            " \n" +
            "While you do not feel the need to access your emails, this option also ensures that no one else on the same network can also access your mails " +
            "(for example even if someone has hacked into the insecure network he would not be able to access your email)";
    /**
     * Uses the same plain-text layout, except that its bullets begin with " *" and no space
     * follows the asterisk.
     */
    public static String acceptMailHelpContent = "Use this option if you are connected to an insecure network and you would still want to access your email.\n" +
            " \n" +
            "Use this option if its important for you to access your emails despite being in an insecure network. This option will further give you the options to\n" +
            " \n" +
            " *be prompted every time an email authentication call is made, giving you complete control of who can access your email. (This might result in multiple authentication prompts)\n" +
            " *Completely trust this network for a specified duration of time (usually 8 hours)";

    /**
     * Plain-text help for trusting the current network, in the same line and bullet layout as the
     * other help texts.
     */
    public static String trustNetworkHelpCotent = "Use this option if you are connected to a network you completely trust.\n" +
            " \n" +
            "An example of trusted network could be:\n" +
            " \n" +
            "* your home WiFi\n" +
            "* your office network\n" +
            "* private networks that you are sure are following all security procedure\n" +
            " \n" +
            "This option will trust the given network for all your registered devices.";
    /**
     * Explains a denied attempt from an IP address that belongs to none of the user's registered
     * devices. Such an address is the kind of value that IpLogicOnlyService.updateIp reports to
     * the server.
     */
    public static String updateMailHelpContent = "You are seeing this notification because we have received an Authentication attempt from an IP address that does not belong to any of your registered devices. This could either mean - \n" +
            " \n" +
            "* It is an unauthorized access OR\n" +
            "* Your registered device's IP address has not been updated.\n" +
            " \n" +
            "For now we have denied access to this request.\n" +
            " \n" +
            "In case you are trying to access your account, please click on the Secure Mail Authentication App to login.\n" +
            " \n" +
            "If the request was not initiated by you, we recommend that you change your mail password at the earliest.";
    /**
     * Numbered plain-text steps. The worked example joins the password and the six-digit code with
     * no separator, so "mypass" and "543876" become "mypass543876".
     */
    public static String otpHelpContent = "In case you are neither getting any authentication notifications, nor are you able to \"pull\" any notifications you can still access your Webmail by using the following simple procedure (Please note that this is valid only in case of webmail access):\n" +
            "1). Navigate to the webmail login page\n" +
            "2). Enter your email ID in \"Username\" field\n" +
            "3). In the password field please enter your mail password followed by the six digit access code available on the OTP screen. So for instance if your password is \"mypass\" and the access code on the screen is \"543876\", then please enter \"mypass543876\" in the password field.\n" +
            "\n" +
            "Note: In case you are still unable to access your webmail despite entering the Password+OTP combination, we would recommend you to sync your app's clock by navigating to Settings->Sync Clock.";


}
