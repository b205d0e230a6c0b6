/*
 * Keeps the app's local SQLite store with two tables: credential rows holding server endpoints,
 * counters and an encrypted seed, and log rows recording each push request and its result. Callers
 * build a handler through the constructor or getInstance, then add, read, update and delete
 * credential and log rows. Each public method opens its own database handle and closes it again on
 * the normal path. Seeds pass through CryptLib on insert, full update and read, using a key from
 * string resources. onUpgrade rebuilds both tables from version 1 or 2, copying rows through
 * temporary tables and the three-argument insertRecord, which writes on the upgrade's own handle.
 */
package com.vallelia.authshield.localDao;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vallelia.authshield.activity.CryptLib;
import com.vallelia.authshield.app.MyApplication;
import com.vallelia.authshield.model.Credentials;
import com.vallelia.authshield.model.Logs;
import com.vallelia.authshield.util.ErrorLogger;
import com.vallelia.authshield.util.MyConstant;
import com.vallelia.authshieldapp.R;

import java.util.ArrayList;

public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion;
     * onUpgrade has steps only for versions below 3, so a new version needs its own block there.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "AuthPush";

    private static final String CRED_TABLENAME = "credentials";
    private static final String CRED_AUTOID = "autoid";
    private static final String CRED_appIp = "appIp";
    private static final String CRED_appPort = "appPort";
    private static final String CRED_counter = "counter";
    private static final String CRED_passWd= "passWd";
    private static final String CRED_publicKey= "publicKey";
    private static final String CRED_pushIp = "pushIp";
    private static final String CRED_pushPort = "pushPort";
    /**
     * Two columns hold the secure flag, secureFlag as text and secureFlagint as an integer; the
     * migrations fill both from the same int, so a flag of 1 is stored as 1 and as "1".
     */
    private static final String CRED_secureFlag = "secureFlag";
    private static final String CRED_secureFlagint = "secureFlagint";
    private static final String CRED_usrName = "usrName";
    private static final String CRED_appId = "appId";
    private static final String CRED_application = "application";
    private static final String CRED_c = "c";
    private static final String CRED_ipAddress = "ipAddress";
    private static final String CRED_li = "li";
    private static final String CRED_licenseKey = "licenseKey";
    /**
     * Declared with the type name LONG, which matches none of SQLite's INT, TEXT, BLOB or REAL
     * patterns and so gets NUMERIC affinity; it is read back with getLong.
     */
    private static String CRED_ntpoffset = "ntpoffset";
    private static final String CRED_organisation = "organisation";
    private static final String CRED_pi = "pi";
    private static final String CRED_port = "port";
    private static final String CRED_seed = "seed";
    private static final String CRED_userxml = "userxml";
    private static final String CRED_device = "device";
    private static final String CRED_domainname = "domainname";
    /**
     * Set by every constructor call, so it refers to the context of the most recently built
     * handler; getAllCred, upDateSeed, upDateCred and the version-2 migration use it for the seed
     * key or to reopen the database.
     */
    public static Context context;

    /**
     * getInstance replaces this on each call instead of reusing it, so separate callers can hold
     * separate handlers on the same database file.
     */
    public static DatabaseHandler databaseHandler;

    /**
     * Both getAllCred methods read columns by position in exactly this order (autoid 0, appIp 1,
     * counter 3, secureFlagint 8, ntpoffset 16, seed 21, domainname 24); adding or moving a column
     * means updating those indexes too.
     */
    String CreateTableQuery = "CREATE TABLE " + CRED_TABLENAME + "(" +
            CRED_AUTOID +" INTEGER PRIMARY KEY AUTOINCREMENT," +
            CRED_appIp +" TEXT," +
            CRED_appPort +" TEXT," +
            CRED_counter +" INTEGER," +
            CRED_passWd +" TEXT," +
            CRED_publicKey +" TEXT," +
            CRED_pushIp +" TEXT," +
            CRED_pushPort +" TEXT," +
            CRED_secureFlagint +" INTEGER," +
            CRED_usrName +" TEXT," +
            CRED_appId +" TEXT," +
            CRED_application+" TEXT," +
            CRED_c +" TEXT," +
            CRED_ipAddress +" TEXT," +
            CRED_li +" TEXT," +
            CRED_licenseKey +" TEXT," +
            CRED_ntpoffset +" LONG," +
            CRED_organisation +" TEXT," +
            CRED_pi +" TEXT," +
            CRED_port +" TEXT," +
            CRED_secureFlag +" TEXT," +
            CRED_seed +" TEXT," +
            CRED_userxml +" TEXT," +
            CRED_device +" TEXT," +
            CRED_domainname +" TEXT);";

    /**
     * Context of this instance; the migration helpers use it for the seed key, the device id and
     * shared preferences, so a later construction that replaces the static field does not change
     * what a running migration reads.
     */
    public Context context1;

    public DatabaseHandler(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        context1 = context;
        DatabaseHandler.context = context;

    }

    /**
     * Always builds a fresh handler and stores it in databaseHandler, so each call returns a
     * different object.
     */
    public static DatabaseHandler getInstance(Context context){
        DatabaseHandler.context = context;
        databaseHandler = new DatabaseHandler(context);
        return databaseHandler;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when no database file exists yet, creating both tables at the current schema,
        // so a fresh install never goes through onUpgrade.
        db.execSQL(CreateTableQuery);
        db.execSQL(CreateLogsTableQuery);
    }

    //DB Handling version
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The blocks are cumulative: from version 1 both run in order, from version 2 only the
        // second. Each one renames the live table, creates the current schema under the original
        // name, copies rows across and drops the renamed copy.
        if(oldVersion < 2){
            //Rename old credentials table
            db.execSQL("ALTER TABLE credentials RENAME TO temp;");
            //Create New Table
            db.execSQL(CreateTableQuery);
            //Migrate old records to new Table
            CredentialOldModel oldCred = getOldRecord(db);
            // getOldRecord returns null for an empty table or a failed read, and the new
            // credentials table is then left empty.
            if(oldCred != null){
                // The seed goes in unencrypted here; because the second block then reads it back
                // through getAllCred(db) and encrypts it, a version-1 seed ends up encrypted once.
                insertOldModelLogic(oldCred, db);
            }
            //Drop Old Table
            db.execSQL("DROP TABLE temp;");

            //LOGS Table Migration
            db.execSQL("ALTER TABLE logDetails RENAME TO temp1;");
            //Create New Table
            db.execSQL(CreateLogsTableQuery);
            //Migrate old records to new Table
            db.execSQL("INSERT INTO logDetails SELECT * FROM "+"temp1"+";");
            //Drop Old Table
            db.execSQL("DROP TABLE temp1;");
        }
        //MIGRATE OLD DATABASE
        if(oldVersion < 3){
            // Runs for a version-2 schema and as the second pass from version 1; in both cases the
            // credentials table has the CreateTableQuery shape that getAllCred(db) reads by
            // position. The logs copy below uses SELECT *, so it only works while old and new
            // logDetails have the same column count and order.
            db.execSQL("ALTER TABLE credentials RENAME TO temp2;");
            //Create New Table
            db.execSQL(CreateTableQuery);
            //Migrate old records to new Table
            ArrayList<Credentials> oldCred = getAllCred(db);
            // getAllCred(db) returns a new list or throws, never null, so this check always passes
            // and an empty list simply inserts nothing.
            if(oldCred != null){
                insertOldModelLogic2Version(oldCred, db);
            }
            //Drop Old Table
            db.execSQL("DROP TABLE temp2;");

            //LOGS Table Migration
            db.execSQL("ALTER TABLE logDetails RENAME TO temp3;");
            //Create New Table
            db.execSQL(CreateLogsTableQuery);
            //Migrate old records to new Table
            db.execSQL("INSERT INTO logDetails SELECT * FROM "+"temp3"+";");
            //Drop Old Table
            db.execSQL("DROP TABLE temp3;");
        }
    }

    /**
     * Rewrites each version-2 row into the current shape and inserts it on the upgrade's handle,
     * changing the Credentials objects from getAllCred(db) in place. The loop body is the try
     * statement itself, so a row whose copy throws is skipped silently and the remaining rows
     * still go in.
     */
    private void insertOldModelLogic2Version(ArrayList<Credentials> oldCred, SQLiteDatabase db){
        for(int i =0; i < oldCred.size(); i++)
        try {
            String userName="", passWd="", publicKey="", appIp="", appPort="", pushIp="", pushPort="",
                    seed="", appId="", application="", organisation="", li="", pi="", licenseKey="", domainName="";
            int counter=0, secureFlag=0;
            Long ntpOffset=(long) 0;
            Credentials oldModel = oldCred.get(i);
            userName = oldModel.getUsrName();
            passWd = oldModel.getPassWd();
            publicKey = oldModel.getPublicKey();
            appIp = oldModel.getAppIp();
            appPort = oldModel.getAppPort();
            pushIp = oldModel.getPushIp();
            pushPort = oldModel.getPushPort();
            secureFlag = oldModel.getSecureFlag();
            seed = oldModel.getSeed();

            CryptLib cryptLib = new CryptLib();
            // The seed read raw from temp2 is encrypted with the resource key here because the
            // three-argument insertRecord stores whatever seed it is given.
            seed = cryptLib.encrypt(seed, context1.getString(R.string.key));

            counter = oldModel.getCounter();
            // The device id comes from the running device, not from the old row.
            String device = MyApplication.getInstance().getDeviceId(context1);
            application = oldModel.getApplication();
            organisation = oldModel.getOrganisation();
            li = oldModel.getLi();
            pi = oldModel.getPi();
            appId = oldModel.getAppId();
            ntpOffset = oldModel.getNtpoffset();
            licenseKey = oldModel.getLicenseKey();
            domainName = oldModel.getDomainName();

            oldModel.setAppIp(appIp);
            oldModel.setAppPort(appPort);
            oldModel.setCounter(counter);
            oldModel.setPassWd(passWd);
            oldModel.setPublicKey(publicKey);
            oldModel.setPushIp(pushIp);
            oldModel.setPushPort(pushPort);
            oldModel.setSecureFlagint(secureFlag);
            oldModel.setUsrName(userName);
            oldModel.setAppId(appId);
            // userxml is overwritten with the user name and c with the counter as text, so a
            // counter of 12 gives c = "12", whatever those columns held before.
            oldModel.setUserxml(userName);
            oldModel.setApplication(application);
            oldModel.setC(counter+"");
            // ipAddress and port repeat appIp and appPort.
            oldModel.setIpAddress(appIp);
            oldModel.setLi(li);
            oldModel.setLicenseKey(licenseKey);
            oldModel.setNtpoffset(ntpOffset);
            oldModel.setOrganisation(organisation);
            oldModel.setPi(pi);
            oldModel.setPort(appPort);
            oldModel.setSecureFlag(secureFlag+"");
            oldModel.setSeed(seed);
            oldModel.setDevice(device);
            oldModel.setDomainName(domainName);

            // No autoid is written, so the new table assigns fresh ids in list order.
            insertRecord(context, oldModel, db);
        } catch (Exception e) {
        }
    }

    /**
     * Builds a current Credentials from a version-1 row, whose table held only endpoints,
     * password, key, flag, seed, counter and user name. User name, application, organisation, li,
     * pi, appId and NTP offset come from the "My_Pref" preferences, giving "" or 0 when a key is
     * missing, and license key and domain name start empty.
     */
    public void insertOldModelLogic(CredentialOldModel oldModel, SQLiteDatabase db){
        String userName="", passWd="", publicKey="", appIp="", appPort="", pushIp="", pushPort="",
                seed="", appId="", application="", organisation="", li="", pi="", licenseKey="", domainName="";
        int counter=0, secureFlag=0;
        Long ntpOffset=(long) 0;
        // The user name is taken from preferences, not from the uname column that getOldRecord
        // read.
        userName = getUserName(context1);
        passWd = oldModel.getPassWd();
        publicKey = oldModel.getPublicKey();
        appIp = oldModel.getAppIp();
        appPort = oldModel.getAppPort();
        pushIp = oldModel.getPushIp();
        pushPort = oldModel.getPushPort();
        secureFlag = oldModel.getSecureFlag();
        seed = oldModel.getSeed();
        counter = oldModel.getCounter();
        String device = MyApplication.getInstance().getDeviceId(context1);
        application = getAppName(context1);
        organisation = getOrgName(context1);
        li = getLi(context1);
        pi = getPi(context1);
        appId = getAppId(context1);
        ntpOffset = getNTPOffset(context1);
        licenseKey = "";
        domainName = "";

        Credentials credentials = new Credentials();
        credentials.setAppIp(appIp);
        credentials.setAppPort(appPort);
        credentials.setCounter(counter);
        credentials.setPassWd(passWd);
        credentials.setPublicKey(publicKey);
        credentials.setPushIp(pushIp);
        credentials.setPushPort(pushPort);
        credentials.setSecureFlagint(secureFlag);
        credentials.setUsrName(userName);
        credentials.setAppId(appId);
        credentials.setUserxml(userName);
        credentials.setApplication(application);
        credentials.setC(counter+"");
        credentials.setIpAddress(appIp);
        credentials.setLi(li);
        credentials.setLicenseKey(licenseKey);
        credentials.setNtpoffset(ntpOffset);
        credentials.setOrganisation(organisation);
        credentials.setPi(pi);
        credentials.setPort(appPort);
        // The int flag is also stored as text, so 1 becomes "1" next to secureFlagint 1.
        credentials.setSecureFlag(secureFlag+"");
        credentials.setSeed(seed);
        credentials.setDevice(device);
        credentials.setDomainName(domainName);

        // The seed is stored exactly as read from the old table.
        insertRecord(context1, credentials, db);
    }

    /**
     * Reads the renamed table temp2, so it is only usable inside onUpgrade after the rename; it
     * throws if temp2 does not exist. Columns are read by position in CreateTableQuery order, and
     * seeds are returned as stored, without decryption.
     */
    public ArrayList<Credentials> getAllCred(SQLiteDatabase db){
        ArrayList<Credentials> credentials = new ArrayList<Credentials>();
        Cursor rows = db.rawQuery("SELECT * FROM temp2",null);
        while (rows.moveToNext()) {
            Credentials credentialss = new Credentials();
            credentialss.setAutoid(rows.getInt(0));
            credentialss.setAppIp(rows.getString(1));
            credentialss.setAppPort(rows.getString(2));
            credentialss.setCounter(rows.getInt(3));
            credentialss.setPassWd(rows.getString(4));
            credentialss.setPublicKey(rows.getString(5));
            credentialss.setPushIp(rows.getString(6));
            credentialss.setPushPort(rows.getString(7));
            credentialss.setSecureFlagint(rows.getInt(8));
            credentialss.setUsrName(rows.getString(9));
            credentialss.setAppId(rows.getString(10));
            credentialss.setApplication(rows.getString(11));
            credentialss.setC(rows.getString(12));
            credentialss.setIpAddress(rows.getString(13));
            credentialss.setLi(rows.getString(14));
            credentialss.setLicenseKey(rows.getString(15));
            credentialss.setNtpoffset(rows.getLong(16));
            credentialss.setOrganisation(rows.getString(17));
            credentialss.setPi(rows.getString(18));
            credentialss.setPort(rows.getString(19));
            credentialss.setSecureFlag(rows.getString(20));
            credentialss.setSeed(rows.getString(21));
            credentialss.setUserxml(rows.getString(22));
            credentialss.setDevice(rows.getString(23));
            credentialss.setDomainName(rows.getString(24));
            credentials.add(credentialss);
        }
        rows.close();
        return credentials;
    }

    /**
     * This and the following getters each open the private "My_Pref" preferences and return the
     * stored value, or "" (0 for the offset) when the key is absent.
     */
    public String getUserName(Context context){
        SharedPreferences prefs = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        return prefs.getString("usrName", "");
    }

    public String getAppName(Context context){
        SharedPreferences prefs = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        return prefs.getString("app_name", "");
    }

    public String getOrgName(Context context){
        SharedPreferences prefs = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        return prefs.getString("org_name", "");
    }

    public String getLi(Context context){
        SharedPreferences prefs = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        return prefs.getString("li", "");
    }

    public String getPi(Context context){
        SharedPreferences prefs = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        String pi = prefs.getString("pi", "");
        if(pi.isEmpty())
            pi = "";
        return pi;
    }

    public String getAppId(Context context){
        SharedPreferences prefs = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        return prefs.getString("AppId", "");
    }

    public static Long getNTPOffset(Context context){
        SharedPreferences prefs = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        return prefs.getLong("Offset", 0);
    }

    // Add Cred
    public boolean insertRecord(Context context, Credentials cred){
        // Writes a new credential row through its own writable handle and closes it; autoid is
        // left out so SQLite assigns the next id. Returns false only when an exception is thrown,
        // for example by the encryption.
        boolean isSuccess;
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(CRED_appIp, cred.getAppIp());
            values.put(CRED_appPort, cred.getAppPort());
            values.put(CRED_counter, cred.getCounter());
            values.put(CRED_passWd, cred.getPassWd());
            values.put(CRED_publicKey, cred.getPublicKey());
            values.put(CRED_pushIp, cred.getPushIp());
            values.put(CRED_pushPort, cred.getPushPort());
            values.put(CRED_secureFlagint, cred.getSecureFlagint());
            values.put(CRED_usrName, cred.getUsrName());

            values.put(CRED_appId, cred.getAppId());
            values.put(CRED_application, cred.getApplication());
            values.put(CRED_c, cred.getC());
            values.put(CRED_ipAddress, cred.getIpAddress());
            values.put(CRED_li, cred.getLi());
            values.put(CRED_licenseKey, cred.getLicenseKey());
            values.put(CRED_ntpoffset, cred.getNtpoffset());
            values.put(CRED_organisation, cred.getOrganisation());
            values.put(CRED_pi, cred.getPi());
            values.put(CRED_port, cred.getPort());
            values.put(CRED_secureFlag, cred.getSecureFlag());
            CryptLib cryptLib = new CryptLib();
            // A null seed is stored as NULL rather than passed to encrypt; any other seed is
            // encrypted with the key string resource, read through the context argument.
            String encSeed = cred.getSeed() == null ? null : cryptLib.encrypt(cred.getSeed(), context.getString(R.string.key));
            values.put(CRED_seed, encSeed);
            values.put(CRED_userxml, cred.getUserxml());
            values.put(CRED_device, cred.getDevice());
            values.put(CRED_domainname, cred.getDomainName());
            db.insert(CRED_TABLENAME, null, values);
            db.close();
            isSuccess = true;
        }catch(Exception e){
            if(MyConstant.isPrintException)
                e.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }

    // Add Cred (seed is stored as given)
    public boolean insertRecord(Context context, Credentials cred, SQLiteDatabase db){
        // Uses the same column mapping as the overload above, but writes on the caller's handle,
        // does not encrypt the seed and does not close the handle, so onUpgrade can go on using
        // that database for the DROP and logs steps that follow.
        boolean isSuccess;
        try{
            ContentValues values = new ContentValues();
            values.put(CRED_appIp, cred.getAppIp());
            values.put(CRED_appPort, cred.getAppPort());
            values.put(CRED_counter, cred.getCounter());
            values.put(CRED_passWd, cred.getPassWd());
            values.put(CRED_publicKey, cred.getPublicKey());
            values.put(CRED_pushIp, cred.getPushIp());
            values.put(CRED_pushPort, cred.getPushPort());
            values.put(CRED_secureFlagint, cred.getSecureFlagint());
            values.put(CRED_usrName, cred.getUsrName());

            values.put(CRED_appId, cred.getAppId());
            values.put(CRED_application, cred.getApplication());
            values.put(CRED_c, cred.getC());
            values.put(CRED_ipAddress, cred.getIpAddress());
            values.put(CRED_li, cred.getLi());
            values.put(CRED_licenseKey, cred.getLicenseKey());
            values.put(CRED_ntpoffset, cred.getNtpoffset());
            values.put(CRED_organisation, cred.getOrganisation());
            values.put(CRED_pi, cred.getPi());
            values.put(CRED_port, cred.getPort());
            values.put(CRED_secureFlag, cred.getSecureFlag());
            values.put(CRED_seed, cred.getSeed());
            values.put(CRED_userxml, cred.getUserxml());
            values.put(CRED_device, cred.getDevice());
            values.put(CRED_domainname, cred.getDomainName());
            db.insert(CRED_TABLENAME, null, values);
            isSuccess = true;
        }catch(Exception e){
            if(MyConstant.isPrintException)
                e.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }

    //LOG DETAILS
    protected static final String TABLE_LOGS = "logDetails";

    private static final String KEY_ID = "id";
    private static final String UNAME = "user_name";
    private static final String APP = "application_name";
    private static final String ORG = "organization";
    private static final String ORGNL_TIME = "datetime";
    private static final String IP = "ipaddress";
    private static final String RAN_KEY = "ran_key";
    private static final String APP_ID = "app_id";
    private static final String LOC = "location";
    private static final String RESULT = "result";
    private static final String FORMATEDATE = "format_date";
    private static final String PUSH_QUERY = "push_query";
    private static final String TIME_STAMP = "time_stamp";
    /**
     * The datetime column defaults to CURRENT_TIMESTAMP, but insertLogs always supplies it.
     * time_stamp holds the insert time in milliseconds and orders the "all" query. The logs
     * migrations copy with SELECT *, so this column order must stay aligned between versions.
     */
    String CreateLogsTableQuery = "CREATE TABLE " + TABLE_LOGS + "(" + KEY_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + UNAME + " TEXT," + APP
            + " TEXT," + ORG + " TEXT," + ORGNL_TIME
            + " DATETIME DEFAULT CURRENT_TIMESTAMP," + IP + " TEXT," + RAN_KEY + " TEXT," + APP_ID + " TEXT," + LOC
            + " TEXT," + RESULT + " INTEGER," + FORMATEDATE + " TEXT," + PUSH_QUERY + " TEXT,"+ TIME_STAMP + " INTEGER);";

    //Get OLD
    public CredentialOldModel getOldRecord(SQLiteDatabase db){
        // Reads the version-1 credentials table, renamed to temp, by its old column names; any
        // exception while reading leaves the result null.
        CredentialOldModel credOldModel = null;
        Cursor cursor = null;
        try{
            cursor = db.rawQuery("Select * from temp", null);
            if(cursor != null){
                // only the last row is kept, and only if all rows were read
                CredentialOldModel lastModel = null;
                while (cursor.moveToNext()){
                    lastModel = new CredentialOldModel();
                    lastModel.setPassWd(cursor.getString(cursor.getColumnIndex("pass")));
                    lastModel.setPublicKey(cursor.getString(cursor.getColumnIndex("key")));
                    lastModel.setAppIp(cursor.getString(cursor.getColumnIndex("app_ip")));
                    lastModel.setAppPort(cursor.getString(cursor.getColumnIndex("app_port")));
                    lastModel.setPushIp(cursor.getString(cursor.getColumnIndex("push_ip")));
                    lastModel.setPushPort(cursor.getString(cursor.getColumnIndex("push_port")));
                    lastModel.setSecureFlag(cursor.getInt(cursor.getColumnIndex("secure_flag")));
                    lastModel.setSeed(cursor.getString(cursor.getColumnIndex("seed")));
                    lastModel.setCounter(cursor.getInt(cursor.getColumnIndex("counter")));
                    lastModel.setUsrName(cursor.getString(cursor.getColumnIndex("uname")));
                }
                credOldModel = lastModel;
            }
        }catch (Exception e){
            if(MyConstant.isPrintException)
                e.printStackTrace();
        }finally {
            try{
                // If rawQuery threw, cursor is still null here, and the exception from close is
                // caught by this inner try.
                cursor.close();
            }catch (Exception e){
                if(MyConstant.isPrintException)
                    e.printStackTrace();
            }
        }

        return credOldModel;
    }

    // Add Log
    public boolean insertLogs(Logs logs) {
        // Opens its own writable handle and closes it in finally on both success and failure.
        SQLiteDatabase db = null;
        boolean isSuccess;
        try{
            db = this.getWritableDatabase();

            String insertQuery = "INSERT INTO " + TABLE_LOGS + " (" + UNAME
                    + ", " + APP + ", " + ORG + ", " + ORGNL_TIME + ", "
                    + IP + ", " + RAN_KEY + ", "+ APP_ID + ", " + LOC + ", " + RESULT + "," + FORMATEDATE + "," + PUSH_QUERY +
                    "," + TIME_STAMP + ") "
                    + "Values (?,?,?,?,?,?,?,?,?,?,?,?)";

            // Every value goes through String.valueOf, so a null field is stored as the text
            // "null" and numbers are bound as text; SQLite's INTEGER affinity turns numeric text
            // back into integers for result and time_stamp. time_stamp records the moment of this
            // insert, not any time carried by logs.
            db.execSQL(insertQuery, new Object[]{
                    String.valueOf(logs.getUsrName()),
                    String.valueOf(logs.getAppName()), String.valueOf(logs.getOrgName()),
                    String.valueOf(logs.getOrgnlTime()), String.valueOf(logs.getIpAdd()),
                    String.valueOf(logs.getRankey()), String.valueOf(logs.getAppId()),
                    String.valueOf(logs.getUsrLoc()),
                    String.valueOf(logs.getUsrResult()), String.valueOf(logs.getFormatedDT()), String.valueOf(logs.getUsrQuery()),
                    String.valueOf(System.currentTimeMillis())});
            isSuccess = true;
        }catch(Exception ex){
            isSuccess = false;
            // A failure is logged through ErrorLogger with the exception message, and the method
            // returns false.
            ErrorLogger.logInfo("ContentValues", "insertLogs", ex.getMessage());
        }finally{
            if (db != null)
                db.close();
        }
        return isSuccess;
    }

    /**
     * Get a list of items
     */
    public ArrayList<Logs> getLogsList(String startDate, String endDate, String filter) {
        SQLiteDatabase db = null;
        ArrayList<Logs> logsListArray = null;
        Logs logs;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            // The list exists before the query runs, so a later failure, including a null filter,
            // returns an empty list; only a failure in getReadableDatabase returns null.
            logsListArray = new ArrayList<>();

            // Any other value of filter is treated as a range request and uses startDate and
            // endDate. With "all" both are ignored.
            if(filter.equalsIgnoreCase("all")){
                cursor = db.rawQuery("Select * from " + TABLE_LOGS + " ORDER BY "+ TIME_STAMP +" DESC ", null);
            }else{
                // between compares the stored format_date text, so the range selects the right
                // rows only when that format sorts as text in date order; this branch orders by
                // datetime, while the "all" branch orders by time_stamp.
                cursor = db.rawQuery("Select * from " + TABLE_LOGS + " where "+ FORMATEDATE +" between ? AND ? ORDER BY "+ ORGNL_TIME +" DESC ",
                        new String[]{String.valueOf(startDate), String.valueOf(endDate)});
            }

            // An empty result skips the loop and returns an empty list.
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    logs = new Logs();
                    logs.setUsrName(cursor.getString(cursor
                            .getColumnIndex(DatabaseHandler.UNAME)));
                    logs.setAppName(cursor.getString(cursor
                            .getColumnIndex(DatabaseHandler.APP)));
                    logs.setOrgName(cursor.getString(cursor
                            .getColumnIndex(DatabaseHandler.ORG)));
                    logs.setOrgnlTime(cursor.getString(cursor
                            .getColumnIndex(DatabaseHandler.ORGNL_TIME)));
                    logs.setIpAdd(cursor.getString(cursor
                            .getColumnIndex(DatabaseHandler.IP)));
                    logs.setUsrLoc(cursor.getString(cursor
                            .getColumnIndex(DatabaseHandler.LOC)));
                    logs.setFormatedDT(cursor.getString(cursor
                            .getColumnIndex(DatabaseHandler.FORMATEDATE)));
                    logs.setUsrResult(cursor.getInt(cursor
                            .getColumnIndex(DatabaseHandler.RESULT)));
                    logs.setUsrQuery(cursor.getString(cursor.getColumnIndex(DatabaseHandler.PUSH_QUERY)));
                    // time_stamp is read as a long and handed back to Logs as text.
                    logs.setTimeStamp(String.valueOf(cursor.getLong(cursor.getColumnIndex(TIME_STAMP))));
                    logs.setId(cursor.getInt(cursor.getColumnIndex(DatabaseHandler.KEY_ID)));
                    logs.setRankey(cursor.getString(cursor.getColumnIndex(DatabaseHandler.RAN_KEY)));
                    logs.setAppId(cursor.getString(cursor.getColumnIndex(DatabaseHandler.APP_ID)));
                    logsListArray.add(logs);
                    cursor.moveToNext();
                }

            }
        } catch (Exception e) {
            ErrorLogger.logInfo("ContentValues", "getLogsList", e.getMessage());
        }finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return logsListArray;
    }

    public void delete(Credentials credentials){
        SQLiteDatabase db = this.getWritableDatabase();
        // The where clause is built from the row's autoid, so at most one row is removed and
        // nothing happens when no row has that id.
        db.delete(CRED_TABLENAME, CRED_AUTOID +"="+ credentials.getAutoid(),null);
        db.close();
    }

    // Get All Cred
    public ArrayList<Credentials> getAllCred(){
        // Reads every credential row by position and decrypts each seed with the key fetched
        // through the static context; if decryption throws, that row's seed is left unset and the
        // row is still returned.
        ArrayList<Credentials> credentials = new ArrayList<Credentials>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor rows = db.rawQuery("SELECT * FROM "+CRED_TABLENAME,null);
        while (rows.moveToNext()) {
            Credentials credentialss = new Credentials();
            credentialss.setAutoid(rows.getInt(0));
            credentialss.setAppIp(rows.getString(1));
            credentialss.setAppPort(rows.getString(2));
            credentialss.setCounter(rows.getInt(3));
            credentialss.setPassWd(rows.getString(4));
            credentialss.setPublicKey(rows.getString(5));
            credentialss.setPushIp(rows.getString(6));
            credentialss.setPushPort(rows.getString(7));
            credentialss.setSecureFlagint(rows.getInt(8));
            credentialss.setUsrName(rows.getString(9));
            credentialss.setAppId(rows.getString(10));
            credentialss.setApplication(rows.getString(11));
            credentialss.setC(rows.getString(12));
            credentialss.setIpAddress(rows.getString(13));
            credentialss.setLi(rows.getString(14));
            credentialss.setLicenseKey(rows.getString(15));
            credentialss.setNtpoffset(rows.getLong(16));
            credentialss.setOrganisation(rows.getString(17));
            credentialss.setPi(rows.getString(18));
            credentialss.setPort(rows.getString(19));
            credentialss.setSecureFlag(rows.getString(20));
            try{
                CryptLib cryptLib = new CryptLib();
                String decSeed = cryptLib.decrypt(rows.getString(21), context.getString(R.string.key));
                credentialss.setSeed(decSeed);
            }catch (Exception ignored){}

            credentialss.setUserxml(rows.getString(22));
            credentialss.setDevice(rows.getString(23));
            credentialss.setDomainName(rows.getString(24));
            credentials.add(credentialss);
        }
        rows.close();
        db.close();
        return credentials;
    }

    /**
     * Holds the result of the latest getRecord call and is overwritten on each call.
     */
    private Credentials record;
    public Credentials getRecord(){
        ArrayList<Credentials> credentials = getAllCred();
        // Takes the first row the unordered SELECT returns, or null when the table is empty;
        // getAllCred never returns null, so only the size test decides.
        if(credentials != null && credentials.size() > 0){
            record = credentials.get(0);
        }else {
            record = null;
        }
        return record;
    }

    //Update SEED
    public boolean upDateSeed(String seed, int rowId) {

        // Stores the seed exactly as given, without the encryption that insertRecord and
        // upDateCred apply, so getAllCred can only decrypt it if the caller passes an already
        // encrypted value. Returns true only when a row with rowId was changed; any exception
        // leaves it false.
        boolean isUpdate = false;
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            // If the helper's handle is not open, the database is reopened by name through the
            // static context.
            if(!db.isOpen())
                db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            ContentValues valuesUpdateRow = new ContentValues();
            valuesUpdateRow.put(CRED_seed, seed);
            int rowsEffected =  db.update(CRED_TABLENAME, valuesUpdateRow, CRED_AUTOID + "=" + rowId, null);

            if(rowsEffected > 0)
                isUpdate = true;

            // Logs the affected-row count at error level on every call.
            Log.e("rowsEffected", rowsEffected+"");

            db.close();
        }catch(Exception ignored){
        }
        return isUpdate;
    }

    //Update Cred
    public boolean upDateCred(Credentials cred, int rowId) {

        // Overwrites every credential column except autoid for the row with rowId, encrypting the
        // seed first. Returns true only when a row matched; any exception, including one from
        // encrypt, leaves it false and the row unchanged.
        boolean isUpdate = false;
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            if(!db.isOpen())
                db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            ContentValues values = new ContentValues();
            values.put(CRED_appIp, cred.getAppIp());
            values.put(CRED_appPort, cred.getAppPort());
            values.put(CRED_counter, cred.getCounter());
            values.put(CRED_passWd, cred.getPassWd());
            values.put(CRED_publicKey, cred.getPublicKey());
            values.put(CRED_pushIp, cred.getPushIp());
            values.put(CRED_pushPort, cred.getPushPort());
            values.put(CRED_secureFlagint, cred.getSecureFlagint());
            values.put(CRED_usrName, cred.getUsrName());

            values.put(CRED_appId, cred.getAppId());
            values.put(CRED_application, cred.getApplication());
            values.put(CRED_c, cred.getC());
            values.put(CRED_ipAddress, cred.getIpAddress());
            values.put(CRED_li, cred.getLi());
            values.put(CRED_licenseKey, cred.getLicenseKey());
            values.put(CRED_ntpoffset, cred.getNtpoffset());
            values.put(CRED_organisation, cred.getOrganisation());
            values.put(CRED_pi, cred.getPi());
            values.put(CRED_port, cred.getPort());
            values.put(CRED_secureFlag, cred.getSecureFlag());
            CryptLib cryptLib = new CryptLib();
            String encSeed = cryptLib.encrypt(cred.getSeed(), context.getString(R.string.key));
            values.put(CRED_seed, encSeed);
            values.put(CRED_userxml, cred.getUserxml());
            values.put(CRED_device, cred.getDevice());
            values.put(CRED_domainname, cred.getDomainName());
            int rowsEffected =  db.update(CRED_TABLENAME, values, CRED_AUTOID + "=" + rowId, null);

            if(rowsEffected > 0)
                isUpdate = true;

            Log.e("rowsEffected", rowsEffected+"");

            db.close();
        }catch(Exception e){
            if(MyConstant.isPrintException)
                e.printStackTrace();
        }
        return isUpdate;
    }

    // Update Record
    public void update(Logs log, String ranKey, int result) {
        // Updates the result of existing log rows by ran_key, falling back to inserting the passed
        // log when nothing matched; exceptions are printed only when MyConstant.isPrintException
        // is set.
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put(RESULT, result);
            // Every row sharing the ran_key is updated.
            int updatedRows = db.update(TABLE_LOGS, values, RAN_KEY + " == ?",
                    new String[] { ranKey });

            Log.e("ContentValues", "updatedColumn " + updatedRows);

            db.close();

            // With no row carrying ranKey, updatedRows is 0 and the log is inserted as a new row
            // with this result; with two matching rows, both change and nothing is inserted.
            // insertLogs opens its own handle, which is why this one is closed first.
            if(updatedRows == 0){
                log.setUsrResult(result);
                insertLogs(log);
            }
        }catch (Exception e){
            if(MyConstant.isPrintException)
                e.printStackTrace();
        }
    }
}
