/*
 * Keeps the pupils from the latest login in one SQLite table of six text columns. addLoginDetails
 * swaps the table's whole content in a single transaction. getDetails reads the rows back as
 * LoginModel objects in insertion order. Each call opens the database and closes it before
 * returning.
 */
package pritevo.regional.secondary.school.madhubani.bihar.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import pritevo.regional.secondary.school.madhubani.bihar.model.LoginModel;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "school.db";
    /**
     * Raising this makes onUpgrade run on existing installs, which drops every stored row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_LOGIN = "login_details";
    private static final String LOGIN_ID = "login_id";
    private static final String STUDENT_ID = "student_id";
    private static final String STUDENT_NAME = "student_name";
    private static final String CLASS_NAME = "class_name";
    private static final String SECTION_NAME = "section_name";
    private static final String INSTITUTION_NAME = "institution_name";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no key or uniqueness constraint, so the same pupil may appear twice; row order
        // comes from the implicit rowid.
        db.execSQL("CREATE TABLE " + TABLE_LOGIN + " (" + LOGIN_ID + " TEXT, " + STUDENT_ID + " TEXT, "
                + STUDENT_NAME + " TEXT, " + CLASS_NAME + " TEXT, " + SECTION_NAME + " TEXT, " + INSTITUTION_NAME + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stored pupils are discarded rather than migrated, and the table is recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGIN);
        onCreate(db);
    }

    // Stores the pupils of a login in place of those of the login before.
    public void addLoginDetails(ArrayList<LoginModel> loginModels) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and the inserts land together. If anything throws before
        // setTransactionSuccessful, endTransaction rolls back and the previous login's rows
        // remain.
        db.beginTransaction();
        try {
            // A null where clause removes every row, so an empty list leaves the table empty.
            db.delete(TABLE_LOGIN, null, null);
            for (LoginModel loginModel : loginModels) {
                ContentValues values = new ContentValues();
                values.put(LOGIN_ID, loginModel.loginId);
                values.put(STUDENT_ID, loginModel.studentId);
                values.put(STUDENT_NAME, loginModel.studentName);
                values.put(CLASS_NAME, loginModel.className);
                values.put(SECTION_NAME, loginModel.sectionName);
                values.put(INSTITUTION_NAME, loginModel.institutionName);
                db.insert(TABLE_LOGIN, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public ArrayList<LoginModel> getDetails() {
        ArrayList<LoginModel> loginModels = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Ordering by rowid returns rows in the order of the list given to addLoginDetails.
        Cursor cursor = db.query(TABLE_LOGIN, null, null, null, null, null, "rowid");
        while (cursor.moveToNext()) {
            LoginModel loginModel = new LoginModel();
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing; a NULL
            // value gives a null field.
            loginModel.loginId = cursor.getString(cursor.getColumnIndexOrThrow(LOGIN_ID));
            loginModel.studentId = cursor.getString(cursor.getColumnIndexOrThrow(STUDENT_ID));
            loginModel.studentName = cursor.getString(cursor.getColumnIndexOrThrow(STUDENT_NAME));
            loginModel.className = cursor.getString(cursor.getColumnIndexOrThrow(CLASS_NAME));
            loginModel.sectionName = cursor.getString(cursor.getColumnIndexOrThrow(SECTION_NAME));
            loginModel.institutionName = cursor.getString(cursor.getColumnIndexOrThrow(INSTITUTION_NAME));
            loginModels.add(loginModel);
        }
        cursor.close();
        db.close();
        // An empty table gives an empty list, never null.
        return loginModels;
    }
}
