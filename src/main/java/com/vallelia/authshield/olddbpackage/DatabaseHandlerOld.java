/*
 * Reads and writes authentication log entries in the AuthPush SQLite file, through a separate
 * shared helper that uses the same file name and version. It creates both the credentials and the
 * logs tables when the database is first made, but its methods only touch logDetails. insertLogs
 * writes an entry stamped with the current time, getLogsList reads entries newest first (all of
 * them, or those in a format_date range), and update changes an entry's result by ran_key,
 * inserting the entry when no row matches. The methods open the database themselves and close it
 * when they finish.
 */
package com.vallelia.authshield.olddbpackage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vallelia.authshield.model.Logs;
import com.vallelia.authshield.util.ErrorLogger;
import com.vallelia.authshield.util.MyConstant;

import java.util.ArrayList;

/**
 * The column constants must match the table definitions in onCreate and onUpgrade, including the
 * column order the upgrade copy relies on.
 */
public class DatabaseHandlerOld extends SQLiteOpenHelper {

    /**
     * Assigned only inside getInstance and never reset in this class, so one helper serves the
     * whole process.
     */
    private static DatabaseHandlerOld mInstance = null;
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


    String TAG = DatabaseHandlerOld.class.getSimpleName();
    Context context;

    private DatabaseHandlerOld(Context context) {
        //Create instance of the database
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The first call builds the helper with its context; every later call returns that same object
     * whatever ctx it passes.
     */
    public static DatabaseHandlerOld getInstance(Context ctx) {

        if (mInstance == null)
            mInstance = new DatabaseHandlerOld(ctx);

        return mInstance;
    }

    //This is the place where the database tables are created
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this when the database has just been created; counter gets no
        // default value in this definition.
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

    //Recreates the logs table and copies the existing rows back into it
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only logDetails is rebuilt here; the credentials table is left untouched.
        // SQLiteOpenHelper runs this inside its upgrade transaction, and only when the stored
        // version is below DATABASE_VERSION.
        String TABLE_UPDATE;

        TABLE_UPDATE = "alter table logDetails RENAME TO temp1;";
        db.execSQL(TABLE_UPDATE);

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
        TABLE_UPDATE = "insert into logDetails select * from temp1;";
        db.execSQL(TABLE_UPDATE);

        TABLE_UPDATE = "DROP TABLE temp1;";
        db.execSQL(TABLE_UPDATE);
    }

    //*************************************** Table Logs ***********************************//

    public boolean insertLogs(Logs logs) {

        SQLiteDatabase database = null;
            try {
                // A failure to open lands in the outer catch, which logs it and returns false.
                database = getWritableDatabase();

                    try {
                        // Twelve placeholders are bound in the listed column order, so the object
                        // array must keep that order. datetime is passed explicitly, so a null
                        // getOrgnlTime stores NULL instead of the default. time_stamp is always
                        // the current time.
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

                        // This is the only path that returns true. An execSQL exception is logged
                        // by the inner catch and the method ends at the final return false.
                        return true;
                    } catch (Exception ex) {
                        ErrorLogger.logInfo(TAG, "insertLogs", ex.getMessage());
                    }

            } catch (Exception e) {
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

        // Stays null only if opening the database throws; after that the result is at least an
        // empty list.
        ArrayList<Logs> list = null;

        Cursor cursor = null;

        SQLiteDatabase database = null;

            try {
                database = getReadableDatabase();

                    list = new ArrayList<>();
                    // A null filter throws here, and the catch leaves the empty list as the
                    // result. Any value other than "all", in any letter case, uses the date range
                    // and orders by datetime instead of time_stamp.
                    if (filter.equalsIgnoreCase("all")) {
                        String selectQuery = "Select * from " + TABLE_LOGS + " ORDER BY " + TIME_STAMP + " DESC ";
                        cursor = database.rawQuery(selectQuery, null);
                    } else {
                        // BETWEEN on a TEXT column compares strings and includes both ends, so the
                        // bounds and format_date must share a format that sorts like the calendar,
                        // such as yyyy-MM-dd. String.valueOf turns a null bound into the text
                        // "null".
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

            // Every row with this ran_key is matched, so duplicate keys all receive the new
            // result.
            int i = databaseh.update(TABLE_LOGS, values, RAN_KEY + " == ?", new String[]{ranKey});
            Log.e(TAG, "updatedColumn " + i);

            // Closed before insertLogs, which opens and closes the database again on its own.
            databaseh.close();

            // No row matched, so the entry is inserted carrying the result: an unseen ranKey "k1"
            // with result 1 yields one new row with result 1.
            if (i == 0) {
                logs.setUsrResult(result);
                insertLogs(logs);
            }

        } catch (Exception e) {
            if (MyConstant.isPrintException)
                e.printStackTrace();
        }
    }

}
