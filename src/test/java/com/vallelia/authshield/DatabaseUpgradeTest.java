/*
 * Builds a database in an older layout, then opens DatabaseHandler through getAllCred so that its
 * upgrade runs, and checks what survives. The version 1 case writes through CredentialOldDatabase
 * and the My_Pref preferences. The version 2 case creates the tables by raw SQL and stamps version
 * 2. Both cases finish by reading the seed column directly, to prove each seed was encrypted
 * exactly once, and by listing the stored log keys.
 */
package com.vallelia.authshield;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vallelia.authshield.activity.CryptLib;
import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.localDao.DatabaseHandler;
import com.vallelia.authshield.model.Credentials;
import com.vallelia.authshield.model.Logs;
import com.vallelia.authshield.olddbpackage.CredentialOldDatabase;
import com.vallelia.authshieldapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** DatabaseHandler (version 3) carries the accounts and logs of a version 1 or 2 database over. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    /**
     * Seeds are kept as opaque text; the tests only compare them before and after the upgrade.
     */
    private static final String SEED = "MTIzNDU2Nzg5MDEyMzQ1Njc4OTA=";
    private static final String SEED2 = "QUJDREVGR0hJSktMTU5PUFFSU1Q=";

    private final Context context = RuntimeEnvironment.getApplication();

    /** Version 1 kept one account in its own columns and the rest of it in "My_Pref". */
    @Test
    public void upgradesFromVersion1() {
        // commit writes synchronously, so these values are in place before the upgrade reads them;
        // the Offset value 4 must reappear as the account's ntpoffset.
        context.getSharedPreferences("My_Pref", 0).edit().putString("usrName", "alice").putString("app_name", "Mail")
                .putString("org_name", "Example Org").putString("li", "LI-1").putString("AppId", "APP-1")
                .putLong("Offset", 4L).commit();
        Credentials old = new Credentials();
        old.setUsrName("alice");
        old.setPassWd("secret");
        old.setPublicKey("PUBLIC-KEY");
        old.setAppIp("127.0.0.1");
        old.setAppPort("9443");
        old.setPushIp("");
        old.setPushPort("");
        old.setSecureFlag(1);
        old.setSeed(SEED);
        old.setCounter(7);
        CredentialOldDatabase oldDb = CredentialOldDatabase.getInstance(context);
        // The old helper stores the account and one log, and is closed before DatabaseHandler is
        // first used, so it holds no open connection during the upgrade.
        oldDb.insertRecord(context, old);
        oldDb.insertLogs(log("alice", "key-1", 1));
        oldDb.close();

        // The first call on the handler opens the database, which runs the upgrade; the single row
        // must combine the old columns with the preference values.
        ArrayList<Credentials> all = DatabaseHandler.getInstance(context).getAllCred();
        assertEquals(1, all.size());
        Credentials cred = all.get(0);
        assertEquals("alice", cred.getUsrName());
        assertEquals("secret", cred.getPassWd());
        assertEquals("PUBLIC-KEY", cred.getPublicKey());
        assertEquals("127.0.0.1", cred.getAppIp());
        assertEquals("9443", cred.getAppPort());
        assertEquals(Integer.valueOf(1), cred.getSecureFlag());
        assertEquals(Integer.valueOf(7), cred.getCounter());
        assertEquals("Mail", cred.getApplication());
        assertEquals("Example Org", cred.getOrganisation());
        assertEquals("LI-1", cred.getLi());
        assertEquals("APP-1", cred.getAppId());
        assertEquals(Long.valueOf(4), cred.getNtpoffset());
        assertEquals(SEED, cred.getSeed());
        // getSeed returned the plain seed, so the stored form is checked separately.
        assertSeedsEncryptedOnce(SEED);
        assertLogs("key-1");
    }

    /** Version 2 had today's columns but kept the seeds as given. */
    @Test
    public void upgradesFromVersion2() {
        // The file name must match the one DatabaseHandler opens, or the handler would create a
        // fresh database and find no rows to carry over.
        File file = context.getDatabasePath("AuthPush");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE credentials(autoid INTEGER PRIMARY KEY AUTOINCREMENT,appIp TEXT,appPort TEXT,"
                + "counter INTEGER,passWd TEXT,publicKey TEXT,pushIp TEXT,pushPort TEXT,secureFlagint INTEGER,"
                + "usrName TEXT,appId TEXT,application TEXT,c TEXT,ipAddress TEXT,li TEXT,licenseKey TEXT,"
                + "ntpoffset LONG,organisation TEXT,pi TEXT,port TEXT,secureFlag TEXT,seed TEXT,userxml TEXT,"
                + "device TEXT,domainname TEXT);");
        db.execSQL("CREATE TABLE logDetails(id INTEGER PRIMARY KEY AUTOINCREMENT,user_name TEXT,application_name TEXT,"
                + "organization TEXT,datetime DATETIME DEFAULT CURRENT_TIMESTAMP,ipaddress TEXT,ran_key TEXT,"
                + "app_id TEXT,location TEXT,result INTEGER,format_date TEXT,push_query TEXT,time_stamp INTEGER);");
        // Two rows in insert order, so autoid 1 is alice and autoid 2 is bob; the index checks and
        // the seed order below rely on that.
        db.insert("credentials", null, v2Row("alice", "APP-1", "LK-1", "example.org", SEED));
        db.insert("credentials", null, v2Row("bob", "APP-2", "LK-2", "example.com", SEED2));
        for (String key : new String[]{"key-1", "key-2"}) {
            ContentValues log = new ContentValues();
            log.put("user_name", "alice");
            log.put("ran_key", key);
            log.put("result", 0);
            log.put("time_stamp", 1);
            db.insert("logDetails", null, log);
        }
        // Stamping version 2 makes the next open of this file by the version 3 handler an upgrade
        // from 2.
        db.setVersion(2);
        db.close();

        ArrayList<Credentials> all = DatabaseHandler.getInstance(context).getAllCred();
        assertEquals(2, all.size());
        assertEquals("bob", all.get(1).getUsrName());
        assertEquals("APP-2", all.get(1).getAppId());
        assertEquals("LK-2", all.get(1).getLicenseKey());
        assertEquals("example.com", all.get(1).getDomainName());
        assertEquals("9443", all.get(1).getAppPort());
        // The "old-device" value written in v2Row is replaced by the current device id during the
        // upgrade.
        assertEquals(MyApplication.getInstance().getDeviceId(context), all.get(1).getDevice());
        assertEquals(SEED2, all.get(1).getSeed());
        assertSeedsEncryptedOnce(SEED, SEED2);
        assertLogs("key-1", "key-2");
    }

    /**
     * A version 2 credentials row: userxml repeats the user name, and the seed is stored exactly
     * as given, not encrypted.
     */
    private static ContentValues v2Row(String user, String appId, String licenceKey, String domain, String seed) {
        ContentValues row = new ContentValues();
        row.put("appIp", "127.0.0.1");
        row.put("appPort", "9443");
        row.put("counter", 0);
        row.put("passWd", "secret");
        row.put("publicKey", "PUBLIC-KEY");
        row.put("secureFlagint", 1);
        row.put("usrName", user);
        row.put("userxml", user);
        row.put("appId", appId);
        row.put("licenseKey", licenceKey);
        row.put("domainname", domain);
        row.put("ntpoffset", 0);
        row.put("device", "old-device");
        row.put("seed", seed);
        return row;
    }

    private static Logs log(String user, String key, int result) {
        Logs logs = new Logs();
        logs.setUsrName(user);
        logs.setRankey(key);
        logs.setUsrResult(result);
        return logs;
    }

    /** Each stored seed is the original encrypted once with R.string.key, as getAllCred reads it. */
    private void assertSeedsEncryptedOnce(String... seeds) {
        List<String> stored = new ArrayList<>();
        // Reads the raw column, bypassing the decryption that getAllCred applies.
        SQLiteDatabase db = DatabaseHandler.getInstance(context).getReadableDatabase();
        try (Cursor rows = db.rawQuery("SELECT seed FROM credentials ORDER BY autoid", null)) {
            while (rows.moveToNext()) {
                stored.add(rows.getString(0));
            }
        }
        db.close();
        assertEquals(seeds.length, stored.size());
        for (int i = 0; i < seeds.length; i++) {
            // Equal text would mean the seed was left plain; a single decrypt that returns the
            // original rules out both no encryption and double encryption.
            assertNotEquals(seeds[i], stored.get(i));
            try {
                assertEquals(seeds[i], new CryptLib().decrypt(stored.get(i), context.getString(R.string.key)));
            } catch (Exception e) {
                // A decryption error becomes an assertion failure that names the stored value.
                throw new AssertionError("seed not decryptable: " + stored.get(i), e);
            }
        }
    }

    private void assertLogs(String... keys) {
        List<String> stored = new ArrayList<>();
        for (Logs logs : DatabaseHandler.getInstance(context).getLogsList(null, null, "all")) {
            stored.add(logs.getRankey());
        }
        // Sorted because the order getLogsList returns is not under test; callers pass their keys
        // already sorted.
        stored.sort(null);
        assertEquals(List.of(keys), stored);
    }
}
