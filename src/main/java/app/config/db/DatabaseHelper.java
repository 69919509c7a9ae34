/*
 * Opens the app's SQLite database and defines its schema. On a fresh install, onCreate builds six
 * tables from the names in Constants. For an older database, onUpgrade adds the customer table and
 * the customer_code columns. The constructor opens a writable connection at once, so creating a
 * helper runs whichever of these callbacks the stored version calls for. findCustomerCode later
 * queries through that same connection.
 */
package app.config.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.config.constants.Constants;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "gcu_upgrading_tool.sqlite";
    private static final int DATABASE_VERSION = 1;

    /**
     * This writable connection is opened by the constructor and held for the helper's lifetime;
     * findCustomerCode runs its query on it.
     */
    SQLiteDatabase database;

    public DatabaseHelper(Context context){
        // Version 2 is passed here directly. SQLiteOpenHelper calls onCreate when no database file
        // exists, and calls onUpgrade when the file's stored version is lower, for example 1 to 2.
        super(context, DATABASE_NAME, null, 2);
        // Opening the database here makes schema creation or upgrade happen during construction,
        // on the calling thread, rather than at the first query.
        database = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.v("TAG DATABASE_CREATE", "Database is created");

        // The Sr_no autoincrement key gives every row a unique, increasing number; the product,
        // PCB, revision, byte-info and customer fields are all text.
        String PCBPID_TABLE_CREATE =
                "CREATE TABLE " + Constants.PCBPID_INFO_TABLE + " ( " +
                        Constants.SR_NO_COLUMN + " integer primary key autoincrement,  " +
                        Constants.PROD_ID_COLUMN + " text,  " +
                        Constants.PCB_ID_COLUMN + " text,  " +
                        Constants.PROD_REVISION_COLUMN + " text,  " +
                        Constants.PCBP_BYTE_INFO_COLUMN +" text,  " +
                        Constants.CUSTOMER_CODE_COLUMN +" text" +
                        ");";

        db.execSQL(PCBPID_TABLE_CREATE);

        // query to create a sgut_release table
        String RELEASE_TABLE_CREATE =
                "CREATE TABLE " + Constants.RELEASE_TABLE + " ( " +

                        Constants.SR_NO_COLUMN + " integer primary key autoincrement,  " +
                        Constants.PROD_ID_COLUMN + " text,  " +
                        Constants.PCB_ID_COLUMN + " text,  " +
                        Constants.FILE_TYPE_NAME_COLUMN + " text,  " +
                        Constants.RELEASE_FILE_REVISION_COLUMN + " integer, "+

                        Constants.CUSTOMER_CODE_COLUMN+" text" +
                        ");";

        db.execSQL(RELEASE_TABLE_CREATE);

        String FILETYPE_INFO_TABLE_CREATE =
                "CREATE TABLE " + Constants.FILETYPE_INFO_TABLE + " ( " +

                        Constants.SR_NO_COLUMN + " integer primary key autoincrement,  " +
                        Constants.FILE_TYPE_NAME_COLUMN + " text,  " +
                        Constants.FILE_TYPE_EXTENSION_COLUMN + " text,  " +
                        Constants.FILE_TYPE_SEQUENCE_COLUMN + " integer" +
                        ");";

        db.execSQL(FILETYPE_INFO_TABLE_CREATE);

        // With prod_id as the primary key, each product has one row. A second insert for the same
        // prod_id fails unless the insert states how to resolve the conflict.
        String ALTERNATIVE_NAME_TABLE_CREATE =
                "CREATE TABLE " + Constants.ALTERNATIVE_NAME_TABLE + " ( " +
                        Constants.PROD_ID_COLUMN + " text primary key, " +
                        Constants.FILE_TYPE_SEQUENCE_COLUMN + " text" +
                        ");";

        db.execSQL(ALTERNATIVE_NAME_TABLE_CREATE);

        String CATEGORY_TABLE_CREATE =
                "CREATE TABLE " + Constants.CATEGORY_TABLE + " ( " +

                        Constants.ID_COLUMN + " integer primary key autoincrement,  " +
                        Constants.CATEGORY_NAME_COLUMN + " text,  " +
                        Constants.CATEGORY_TYPE_COLUMN + " text,  " +
                        Constants.IS_SELECTED_COLUMN + " integer" +
                        ");";

        db.execSQL(CATEGORY_TABLE_CREATE);

        // customer_id has no autoincrement, so the inserting code must supply it. The column order
        // here fixes the index that findCustomerCode reads.
        String CUSTOMER_TABLE_CREATE =
                "CREATE TABLE " + Constants.CUSTOMER_TABLE + " ( " +
                        Constants.CUSTOMER_ID_COLUMN + " integer primary key,  " +
                        Constants.CUSTOMER_NAME_COLUMN + " text,  " +
                        Constants.CUSTOMER_PASSWORD_COLUMN + " text,  " +
                        Constants.CUSTOMER_CODE_COLUMN +" text);";

        db.execSQL(CUSTOMER_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version-1 database lacks the customer table and the customer_code columns, and these
        // three statements add exactly those. An upgraded database thus ends with the same tables
        // and columns as one built by onCreate.
        if (newVersion > oldVersion) {
            Log.v("TAG DATABASE_CREATE", "Database is created");

            String CUSTOMER_TABLE_CREATE =
                    "CREATE TABLE " + Constants.CUSTOMER_TABLE + " ( " +
                            Constants.CUSTOMER_ID_COLUMN + " integer primary key,  " +
                            Constants.CUSTOMER_NAME_COLUMN + " text,  " +
                            Constants.CUSTOMER_PASSWORD_COLUMN + " text,  " +
                            Constants.CUSTOMER_CODE_COLUMN +" text);";

            db.execSQL(CUSTOMER_TABLE_CREATE);

            db.execSQL("ALTER TABLE " + Constants.RELEASE_TABLE + " ADD COLUMN " + Constants.CUSTOMER_CODE_COLUMN+" text;");

            db.execSQL("ALTER TABLE " + Constants.PCBPID_INFO_TABLE + " ADD COLUMN " + Constants.CUSTOMER_CODE_COLUMN+" text;");
        }
    }

    public String findCustomerCode(String username, String password){

        // Bound parameters keep user input out of the SQL text
        String query = "select * from "+Constants.CUSTOMER_TABLE+" where "+Constants.CUSTOMER_NAME_COLUMN +" = ? AND "+ Constants.CUSTOMER_PASSWORD_COLUMN+" = ?";
        // String.valueOf turns a null username or password into the text "null". The query still
        // runs, and it matches only a stored value of that text.
        Cursor c = database.rawQuery(query, new String[]{String.valueOf(username), String.valueOf(password)});

        // Only the first matching row is used. The cursor is closed before each return, so no path
        // leaves it open.
        if(c.getCount() > 0){
            while (c.moveToNext()) {
                // Index 3 is customer_code because select * returns columns in CREATE order:
                // customer_id, customer_name, customer_password, customer_code.
                String customerCode = c.getString(3);
                c.close();
                return customerCode;
            }
            c.close();
            return null;
        }else{
            c.close();
            return null;
        }
    }

}
