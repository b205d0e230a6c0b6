/*
 * Keeps login credentials and authentication log entries in one local SQLite file, AuthPush,
 * through one shared helper. Callers get it with getInstance, then write credential rows with
 * insertRecord, read the last one back with getRecord, and change a row's seed by id with
 * upDateSeed. Log entries are added by insertLogs and listed newest first by getLogsList. update
 * changes an entry's result by ran_key, or inserts the entry when no row has that key. The data
 * methods open the database themselves and close it when they finish, so no connection is held
 * between calls.
 */
package com.vallelia.authshield.olddbpackage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vallelia.authshield.localDao.CredentialOldModel;
import com.vallelia.authshield.model.Credentials;
import com.vallelia.authshield.model.Logs;
import com.vallelia.authshield.util.ErrorLogger;
import com.vallelia.authshield.util.MyConstant;

import java.util.ArrayList;

/**
 * Both tables are defined twice, in onCreate and in onUpgrade, and the column constants below must
 * match both definitions and the column order the upgrade copies rely on.
 */
public class CredentialOldDatabase extends SQLiteOpenHelper {

    /**
     * Assigned only inside getInstance and never reset in this class, so one helper serves the
     * whole process once created.
     */
    private static CredentialOldDatabase mInstance = null;
    //Database version ,this need to be increase in each DB upgrade
    private static final int DATABASE_VERSION = 1;
    //Database name
    private static final String DATABASE_NAME = "AuthPush";
    //******************************* Table Credentials******************************
    // Credentials table name
    private static final String TABLE_CREDS = "credentials";
    // Credentials table column names
    private static final String USRNAME = "uname";
    private static final String PASSWD = "pass";
    private static final String KEY = "key";
    private static final String KEY_ID = "id";
    private static final String PUSH_IP = "push_ip";
    private static final String PUSH_PORT = "push_port";
    private static final String APP_IP = "app_ip";
    private static final String APP_PORT = "app_port";
    private static final String SECURE_FLAG = "secure_flag";
    private static final String SEED = "seed";
    private static final String COUNTER = "counter";
    //******************************* Table Credentials******************************

    //******************************* Table Logs******************************
    // Logs table name
    protected static final String TABLE_LOGS = "logDetails";
    // Logs table column names
    private static final String UNAME = "user_name";
    private static final String APP = "application_name";
    private static final String ORG = "organization";
    private static final String ORGNL_TIME = "datetime";
    private static final String IP = "ipaddress";
    private static final String LOC = "location";
    private static final String RESULT = "result";
    private static final String FORMATEDATE = "format_date";
    private static final String PUSH_QUERY = "push_query";
    private static final String TIME_STAMP = "time_stamp";
    private static final String RAN_KEY = "ran_key";
    private static final String APP_ID = "app_id";
    //******************************* Table Logs******************************


    String TAG = CredentialOldDatabase.class.getSimpleName();
    Context context;

    private CredentialOldDatabase(Context context) {
        //Create instance of the database
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The first call builds the helper with its context; every later call returns that same object
     * whatever ctx it passes.
     */
    public static CredentialOldDatabase getInstance(Context ctx) {

        if (mInstance == null)
            mInstance = new CredentialOldDatabase(ctx);

        return mInstance;
    }

    //This is the place where the database tables are created
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this when the database has just been created. Unlike the upgrade
        // path, counter gets no default here, but insertRecord always supplies a value for it.
        String CREATE_CREDS_TABLE;

        //SQL statement to create the credentials table
        CREATE_CREDS_TABLE = "CREATE TABLE " + TABLE_CREDS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + USRNAME + " TEXT," + PASSWD + " TEXT,"
                + KEY + " TEXT," + PUSH_IP + " TEXT,"
                + PUSH_PORT + " TEXT," + APP_IP + " TEXT,"
                + APP_PORT + " TEXT ," + SECURE_FLAG + " INTEGER,"
                + SEED + " TEXT,"
                + COUNTER + " INTEGER"
                + ");";

        db.execSQL(CREATE_CREDS_TABLE);

        // datetime takes the current timestamp only when an insert leaves the column out;
        // time_stamp holds the epoch milliseconds that insertLogs writes.
        String CREATE_LOGS_TABLE;
        //SQL statement to create the logs table
        CREATE_LOGS_TABLE =
                "CREATE TABLE " + TABLE_LOGS + "("
                        + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + UNAME + " TEXT," + APP + " TEXT,"
                        + ORG + " TEXT," + ORGNL_TIME + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
                        + IP + " TEXT," + RAN_KEY + " TEXT,"
                        + APP_ID + " TEXT," + LOC + " TEXT,"
                        + RESULT + " INTEGER," + FORMATEDATE + " TEXT,"
                        + PUSH_QUERY + " TEXT," + TIME_STAMP + " INTEGER"
                        + ");";
        db.execSQL(CREATE_LOGS_TABLE);
    }

    //Recreates both tables and copies the existing rows back into them
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // SQLiteOpenHelper runs this only when the stored version is below DATABASE_VERSION,
        // inside its own upgrade transaction. Each table is renamed aside, recreated, refilled
        // from the renamed copy, and the copy is then dropped.
        String TABLE = "";
        TABLE = "alter table credentials RENAME TO temp;";
        db.execSQL(TABLE);

        String CREATE_CREDS_TABLE = "CREATE TABLE " + TABLE_CREDS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + USRNAME + " TEXT," + PASSWD + " TEXT,"
                + KEY + " TEXT," + PUSH_IP + " TEXT,"
                + PUSH_PORT + " TEXT," + APP_IP + " TEXT,"
                + APP_PORT + " TEXT," + SECURE_FLAG + " INTEGER,"
                + SEED + " TEXT,"
                + COUNTER + " INTEGER DEFAULT 0"
                + ");";
        db.execSQL(CREATE_CREDS_TABLE);

        // The copy matches columns by position and appends '' and 0 to each old row. It fits only
        // when temp has the first nine columns in the new order, and migrated rows start with an
        // empty seed and counter 0.
        TABLE = "insert into credentials select *,'',0 from temp;";
        db.execSQL(TABLE);

        TABLE = "DROP TABLE temp;";
        db.execSQL(TABLE);


        TABLE = "alter table logDetails RENAME TO temp1;";
        db.execSQL(TABLE);

        String CREATE_LOGS_TABLE = "CREATE TABLE " + TABLE_LOGS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + UNAME + " TEXT," + APP + " TEXT,"
                + ORG + " TEXT," + ORGNL_TIME + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
                + IP + " TEXT," + RAN_KEY + " TEXT,"
                + APP_ID + " TEXT," + LOC + " TEXT,"
                + RESULT + " INTEGER," + FORMATEDATE + " TEXT,"
                + PUSH_QUERY + " TEXT," + TIME_STAMP + " INTEGER "
                + ");";
        db.execSQL(CREATE_LOGS_TABLE);

        // select * copies by position, so temp1 must already have the same 13 columns in the same
        // order; old ids and datetime values carry over unchanged.
        TABLE = "insert into logDetails select * from temp1;";
        db.execSQL(TABLE);

        TABLE = "DROP TABLE temp1;";
        db.execSQL(TABLE);
    }


    //*************************************** Table Credentials ***********************************//

    public boolean insertRecord(Context context, Credentials credentials) {

        SQLiteDatabase database = null;

        try {
            // If the helper hands back a closed handle, the file is opened directly under the same
            // name in private mode.
            database = getWritableDatabase();

            if (!database.isOpen())
                database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

            ContentValues cv = new ContentValues();

            cv.put(USRNAME, credentials.getUsrName());
            cv.put(PASSWD, credentials.getPassWd());
            cv.put(KEY, credentials.getPublicKey());
            cv.put(APP_IP, credentials.getAppIp());
            cv.put(APP_PORT, credentials.getAppPort());
            cv.put(PUSH_IP, credentials.getPushIp());
            cv.put(PUSH_PORT, credentials.getPushPort());
            cv.put(SECURE_FLAG, credentials.getSecureFlag());
            cv.put(SEED, credentials.getSeed());
            cv.put(COUNTER, credentials.getCounter());

            // insert reports failure through its return value, which is not read here, so the
            // method returns true whenever no exception was thrown.
            database.insert(TABLE_CREDS, null, cv);

        } catch (Exception e) {
            return false;

        } finally {
            // Runs on both the success and the failure return; the helper reopens the file on the
            // next call.
            if (database != null)
                database.close();
        }
        return true;
    }

    public CredentialOldModel getRecord() {

        CredentialOldModel model = null;
        Cursor cursor = null;

        SQLiteDatabase database = null;

        try {
            database = this.getReadableDatabase();

            // With no ORDER BY, the row kept is simply the final one SQLite yields for a plain
            // table scan.
            String selectQuery = "Select * from " + TABLE_CREDS;

            cursor = database.rawQuery(selectQuery, null);

            if (cursor != null && (cursor.getCount() != 0)) {

                cursor.moveToFirst();
                // Only the last row is kept, and only once all rows were read
                CredentialOldModel lastRow = null;
                while (!cursor.isAfterLast()) {

                    lastRow = new CredentialOldModel();

                    lastRow.setUsrName(cursor.getString(cursor.getColumnIndex(USRNAME)));
                    lastRow.setPassWd(cursor.getString(cursor.getColumnIndex(PASSWD)));
                    lastRow.setPublicKey(cursor.getString(cursor.getColumnIndex(KEY)));
                    lastRow.setAppIp(cursor.getString(cursor.getColumnIndex(APP_IP)));
                    lastRow.setAppPort(cursor.getString(cursor.getColumnIndex(APP_PORT)));
                    lastRow.setPushIp(cursor.getString(cursor.getColumnIndex(PUSH_IP)));
                    lastRow.setPushPort(cursor.getString(cursor.getColumnIndex(PUSH_PORT)));
                    lastRow.setSecureFlag(cursor.getInt(cursor.getColumnIndex(SECURE_FLAG)));
                    lastRow.setSeed(cursor.getString(cursor.getColumnIndex(SEED)));
                    lastRow.setCounter(cursor.getInt(cursor.getColumnIndex(COUNTER)));
                    // keyId is the row id that upDateSeed expects when changing this record's
                    // seed.
                    lastRow.setKeyId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
                    cursor.moveToNext();
                }
                model = lastRow;
            }
        } catch (Exception e) {
            // on failure no record is returned
        } finally {
            if (cursor != null)
                cursor.close();
            if (database != null)
                database.close();
        }

        // Null when the table is empty or reading failed, so callers must check for it before use.
        return model;
    }
    //*************************************** Table Credentials ***********************************//


    //*************************************** Table Logs ***********************************//
    public boolean insertLogs(Logs logs) {

        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();

                try {
                    // Twelve placeholders are bound in the listed column order, so the object
                    // array must keep that exact order. datetime is passed explicitly, so a null
                    // getOrgnlTime stores NULL rather than the column default. time_stamp is
                    // always the current time, not a value from logs.
                    database.execSQL("INSERT INTO " + TABLE_LOGS +
                            " (" + UNAME + ", " + APP +
                            ", " + ORG + ", "
                            + ORGNL_TIME + ", "
                            + IP + ", "
                            + RAN_KEY + ", "
                            + APP_ID + ", "
                            + LOC + ", "
                            + RESULT + ","
                            + FORMATEDATE + ","
                            + PUSH_QUERY + ","
                            + TIME_STAMP
                            + ") Values (?,?,?,?,?,?,?,?,?,?,?,?)",
                            new Object[]{logs.getUsrName(), logs.getAppName(), logs.getOrgName(),
                                    logs.getOrgnlTime(), logs.getIpAdd(), logs.getRankey(),
                                    logs.getAppId(),
                                    logs.getUsrLoc(),
                                    logs.getUsrResult(),
                                    logs.getFormatedDT(),
                                    logs.getUsrQuery(), System.currentTimeMillis()});

                    // This is the only path that returns true. An execSQL exception is logged by
                    // the inner catch and the method then ends at the final return false.
                    return true;
                } catch (Exception ex) {
                    ErrorLogger.logInfo(TAG, "insertLogs", ex.getMessage());
                }

        } catch (Exception e) {
            // Reached when getWritableDatabase itself throws.
            ErrorLogger.logInfo(TAG, "insertLogs", e.getMessage());
            return false;

        } finally {
            if (database != null)
                database.close();
        }

        return false;
    }

    //*************************************** Table Logs ***********************************//
    public ArrayList<Logs> getLogsList(String fromDate, String toDate, String filter) {

        // Stays null only if opening the database throws; from the next step on, the result is at
        // least an empty list.
        ArrayList<Logs> list = null;

        Cursor cursor = null;

        SQLiteDatabase database = null;

            try {
                database = getReadableDatabase();

                    list = new ArrayList<>();
                    // A null filter throws here, and the catch leaves the empty list as the
                    // result. Any value other than "all", in any letter case, switches to the date
                    // range.
                    if (filter.equalsIgnoreCase("all")) {
                        // time_stamp is the insert time in milliseconds, so this lists entries
                        // newest first.
                        String selectQuery = "Select * from " + TABLE_LOGS + " ORDER BY " + TIME_STAMP + " DESC ";
                        cursor = database.rawQuery(selectQuery, null);
                    } else {
                        // BETWEEN on a TEXT column compares strings and includes both ends, so the
                        // range works only if format_date and the bounds use a format that sorts
                        // like the calendar, such as yyyy-MM-dd. String.valueOf turns a null bound
                        // into the text "null". This branch orders by datetime, not time_stamp.
                        String selectQuery = "Select * from " + TABLE_LOGS + " where " + FORMATEDATE
                                + " between ? AND ? ORDER BY " + ORGNL_TIME + " DESC ";
                        cursor = database.rawQuery(selectQuery,
                                new String[]{String.valueOf(fromDate), String.valueOf(toDate)});
                    }

                    if (cursor != null && (cursor.getCount() != 0)) {

                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            Logs logs = new Logs();
                            logs.setUsrName(cursor.getString(cursor.getColumnIndex(UNAME)));
                            logs.setAppName(cursor.getString(cursor.getColumnIndex(APP)));
                            logs.setOrgName(cursor.getString(cursor.getColumnIndex(ORG)));
                            logs.setOrgnlTime(cursor.getString(cursor.getColumnIndex(ORGNL_TIME)));
                            logs.setIpAdd(cursor.getString(cursor.getColumnIndex(IP)));
                            logs.setUsrLoc(cursor.getString(cursor.getColumnIndex(LOC)));
                            logs.setFormatedDT(cursor.getString(cursor.getColumnIndex(FORMATEDATE)));
                            logs.setUsrResult(cursor.getInt(cursor.getColumnIndex(RESULT)));
                            logs.setUsrQuery(cursor.getString(cursor.getColumnIndex(PUSH_QUERY)));
                            // The stored milliseconds are read as a long and handed over as
                            // decimal text.
                            logs.setTimeStamp(String.valueOf(cursor.getLong(cursor.getColumnIndex(TIME_STAMP))));
                            logs.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
                            logs.setRankey(cursor.getString(cursor.getColumnIndex(RAN_KEY)));
                            logs.setAppId(cursor.getString(cursor.getColumnIndex(APP_ID)));
                            list.add(logs);

                            cursor.moveToNext();
                        }

                    }
            } catch (Exception e) {
                ErrorLogger.logInfo(TAG, "getLogsList", e.getMessage());
            } finally {
                if (cursor != null)
                    cursor.close();
                if (database != null)
                    database.close();
            }
        return list;
    }
    //*************************************** Table Logs ***********************************//

    public void update(Logs logs, String ranKey, int result) {
        try {
            SQLiteDatabase databaseh = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(RESULT, result);

            // Every log row with this ran_key is matched, so duplicate keys all receive the new
            // result.
            int i = databaseh.update(TABLE_LOGS, values, RAN_KEY + " == ?", new String[]{ranKey});
            Log.e(TAG, "updatedColumn " + i);

            // Closed before insertLogs, which opens and closes the database again on its own.
            databaseh.close();

            // No row matched, so the entry is written new carrying the result: an unseen ranKey
            // "k1" with result 1 yields one inserted row with result 1.
            if (i == 0) {
                logs.setUsrResult(result);
                insertLogs(logs);
            }

        } catch (Exception e) {
            if (MyConstant.isPrintException)
                e.printStackTrace();
        }
    }

    public boolean upDateSeed(String seed, int id) {
        boolean updated = false;
        try {
            SQLiteDatabase database = this.getWritableDatabase();

            if (!database.isOpen())
                database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

            ContentValues values = new ContentValues();
            values.put(SEED, seed);

            // id is concatenated into the where clause; an id with no row changes nothing and the
            // method returns false.
            int rows = database.update(TABLE_CREDS, values, KEY_ID + "=" + id, null);
            if (rows > 0)
                updated = true;
            Log.e("rowsEffected", "" + rows);

            database.close();

        } catch (Exception e) {
            if (MyConstant.isPrintException)
                e.printStackTrace();
        }
        // True only when at least one row took the new seed; false on no match or on an exception.
        return updated;
    }

}
