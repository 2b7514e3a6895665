/*
 * Keeps damage reports in one SQLite table whose thirty text columns mirror the fields of Reports,
 * and moves data between that table, string maps and Reports objects. Callers insert or replace
 * whole rows from a map keyed by camel-case field names. They read rows back as Reports in pages
 * of ten, by mongo id or by row id. Later updates touch only the sync, upload and is_active
 * fields, and the paged list, the mongo-id lookup and the count all filter on is_active being
 * 'true'. Every reader takes values by position 0 to 29, so it depends on the column order fixed
 * in onCreate.
 */
package com.velrivex.irestore_firstresponder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Raising DATABASE_VERSION makes onUpgrade drop and rebuild the table, which discards every stored
 * report.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "damageReportdDB";

    // Report table name
    private static final String TABLE_REPORTS = "damage_reports";

    // Report table column names
    private static final String KEY_ID = "id";
    /**
     * The order of these columns in the CREATE statement fixes the cursor indexes used by the
     * readers: id is 0, name 1, latitude 2 and so on up to is_active at 29. A column added
     * anywhere but the end shifts all later indexes.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_LAT = "latitude";
    private static final String KEY_LNG = "longitude";
    private static final String KEY_DATE = "submission_date";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PH_NO = "phone";
    private static final String KEY_DAMAGE_TYPE = "damage_type";
    private static final String KEY_DAMAGE_SUBTYPE = "damage_subtype";
    private static final String KEY_POLE_NO = "pole_number";
    private static final String KEY_ROAD_STATUS = "roadblock";
    private static final String KEY_AREA_STATUS = "areasafe";
    private static final String KEY_COMMENTS = "comments";
    private static final String KEY_USER_ADDRESS = "user_address";
    private static final String KEY_RESOLVED_ADDRESS = "resolved_address";
    private static final String KEY_CITY = "city";
    private static final String KEY_STATE = "state";
    private static final String KEY_STATE_ABBR = "stateShortName";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_COUNTRY_ABBR = "countryShortName";
    private static final String KEY_ZIPCODE = "zipcode";
    private static final String KEY_IMAGE_PATH1 = "image_path_1";
    private static final String KEY_IMAGE_PATH2 = "image_path_2";
    /**
     * This is the key getMatchedReports searches by, separate from the local primary key id.
     */
    private static final String KEY_MONGO_REPORT_ID = "mongo_report_id";
    private static final String KEY_REPORT_SYNCED = "is_report_synced";
    private static final String KEY_IS_IMG1_UPLOADED = "is_img1_uploaded";
    private static final String KEY_IS_IMG2_UPLOADED = "is_img2_uploaded";
    private static final String KEY_THUMBNAIL_PATH = "thumbnail_path";
    /**
     * The column default 'failed' applies only to inserts that leave the column out. enterReports
     * always puts this key, so a missing map entry is stored as NULL rather than the default.
     */
    private static final String KEY_REPORT_SYNCED_STATUS = "report_sync_status";
    private static final String KEY_ISACTIVE = "is_active";

    /**
     * GetReports clears and refills this same list and returns it, so a caller still holding an
     * earlier result sees its contents replaced by the next page.
     */
    private final ArrayList<Reports> reports_list = new ArrayList<Reports>();


    /**
     * Only records the name and version; the file is created or upgraded on the first
     * getWritableDatabase call.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is a TEXT primary key, so entering a report with an existing id replaces that row.
        // Every column is TEXT, including coordinates, dates and flags, so ORDER BY
        // submission_date compares strings, not dates.
        String CREATE_REPORTS_TABLE = "CREATE TABLE " + TABLE_REPORTS + "(" + KEY_ID + " TEXT PRIMARY KEY,"
                + KEY_NAME + " TEXT," + KEY_LAT + " TEXT," + KEY_LNG + " TEXT," + KEY_DATE + " TEXT," + KEY_EMAIL + " TEXT,"
                + KEY_PH_NO + " TEXT," + KEY_DAMAGE_TYPE + " TEXT," + KEY_DAMAGE_SUBTYPE + " TEXT," + KEY_POLE_NO + " TEXT,"
                + KEY_ROAD_STATUS + " TEXT," + KEY_AREA_STATUS + " TEXT," + KEY_COMMENTS + " TEXT," + KEY_USER_ADDRESS + " TEXT,"
                + KEY_RESOLVED_ADDRESS + " TEXT," + KEY_CITY + " TEXT," + KEY_STATE + " TEXT," + KEY_STATE_ABBR + " TEXT,"
                + KEY_COUNTRY + " TEXT," + KEY_COUNTRY_ABBR + " TEXT," + KEY_ZIPCODE + " TEXT," + KEY_IMAGE_PATH1 + " TEXT,"
                + KEY_IMAGE_PATH2 + " TEXT," + KEY_MONGO_REPORT_ID + " TEXT," + KEY_REPORT_SYNCED + " TEXT,"
                + KEY_IS_IMG1_UPLOADED + " TEXT," + KEY_IS_IMG2_UPLOADED + " TEXT," + KEY_THUMBNAIL_PATH + " TEXT,"
                + KEY_REPORT_SYNCED_STATUS + " TEXT DEFAULT 'failed'," + KEY_ISACTIVE + " TEXT DEFAULT 'true')";
        db.execSQL(CREATE_REPORTS_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_REPORTS);

        // Create tables again
        onCreate(db);
    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    // Adding reports data object
    public void enterReports(HashMap<String, String> report_details) {
        // Opens a connection for this one insert; it is closed again at the end of the method.
        SQLiteDatabase db = this.getWritableDatabase();

        // Map keys are camel case and some differ from the column names: 'submissionDate' goes to
        // submission_date, 'roadblockedStatus' to roadblock and 'safeStatus' to areasafe. A key
        // absent from the map yields null and is stored as NULL.
        ContentValues values = new ContentValues();
        values.put(KEY_ID, report_details.get("id"));
        values.put(KEY_NAME, report_details.get("name"));
        values.put(KEY_LAT, report_details.get("latitude"));
        values.put(KEY_LNG, report_details.get("longitude"));
        values.put(KEY_DATE, report_details.get("submissionDate"));
        values.put(KEY_EMAIL, report_details.get("email"));
        values.put(KEY_PH_NO, report_details.get("phone"));
        values.put(KEY_DAMAGE_TYPE, report_details.get("damageType"));
        values.put(KEY_DAMAGE_SUBTYPE, report_details.get("damageSubType"));
        values.put(KEY_POLE_NO, report_details.get("poleNumber"));
        values.put(KEY_ROAD_STATUS, report_details.get("roadblockedStatus"));
        values.put(KEY_AREA_STATUS, report_details.get("safeStatus"));
        values.put(KEY_COMMENTS, report_details.get("comments"));
        values.put(KEY_USER_ADDRESS, report_details.get("userAddress"));
        values.put(KEY_RESOLVED_ADDRESS, report_details.get("resolvedAddress"));
        values.put(KEY_CITY, report_details.get("city"));
        values.put(KEY_STATE, report_details.get("state"));
        values.put(KEY_STATE_ABBR, report_details.get("stateShortName"));
        values.put(KEY_COUNTRY, report_details.get("country"));
        values.put(KEY_COUNTRY_ABBR, report_details.get("countryShortName"));
        values.put(KEY_ZIPCODE, report_details.get("zipcode"));
        values.put(KEY_IMAGE_PATH1, report_details.get("image1"));
        values.put(KEY_IMAGE_PATH2, report_details.get("image2"));
        values.put(KEY_MONGO_REPORT_ID, report_details.get("mongoID"));
        values.put(KEY_REPORT_SYNCED, report_details.get("isReportSynced"));
        values.put(KEY_IS_IMG1_UPLOADED, report_details.get("isImg1Uploaded"));
        values.put(KEY_IS_IMG2_UPLOADED, report_details.get("isImg2Uploaded"));
        values.put(KEY_THUMBNAIL_PATH, report_details.get("thumbnailPath"));
        values.put(KEY_REPORT_SYNCED_STATUS, report_details.get("reportSynchedStatus"));
        values.put(KEY_ISACTIVE, report_details.get("isActive"));

        // Inserting Row
        db.insertWithOnConflict(TABLE_REPORTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        // insertWithOnConflict with CONFLICT_REPLACE has already replaced any row with the same
        // id, so re-entering a report overwrites all its columns instead of failing on the primary
        // key.
        db.close();
    }


    // Fetch up to 10 active reports, newest first, skipping the given number of rows
    public ArrayList<Reports> GetReports(int offset) {
        try {
            // Clearing first keeps rows of the previous page out of this result.
            reports_list.clear();

            // LIMIT offset,10 skips offset rows and returns at most the next ten. For example,
            // offset 20 gives the 21st to 30th active reports in descending submission_date order.
            // Rows whose is_active is anything other than the text 'true' are left out.
            String selectQuery = "SELECT  * FROM " + TABLE_REPORTS + " WHERE " + KEY_ISACTIVE + " = \"" + "true" + "\" ORDER BY (" + KEY_DATE + ") DESC  "
                    + "LIMIT " + offset + "," + "10";
            // A writable handle is used even though this method only reads.
            SQLiteDatabase db = this.getWritableDatabase();

            Cursor cursor = db.rawQuery(selectQuery, null);

            Reports reports;

            // moveToFirst returns false on an empty result, so the loop is skipped and the empty
            // list is returned.
            if (cursor.moveToFirst()) {
                do {

                    // SELECT * returns columns in table order, so index 0 is id and index 29 is
                    // is_active, matching the setters below.
                    reports = new Reports();
                    reports.set_id(cursor.getString(0));
                    reports.set_name(cursor.getString(1));
                    reports.set_latitude(cursor.getString(2));
                    reports.setLongitude(cursor.getString(3));
                    reports.setSubmissionDate(cursor.getString(4));
                    reports.setEmail(cursor.getString(5));
                    reports.setPhone(cursor.getString(6));
                    reports.setDamageType(cursor.getString(7));
                    reports.setDamageSubType(cursor.getString(8));
                    reports.setPoleNumber(cursor.getString(9));
                    reports.setRoadblockedStatus(cursor.getString(10));
                    reports.setSafeStatus(cursor.getString(11));
                    reports.setComments(cursor.getString(12));
                    reports.setUserAddress(cursor.getString(13));
                    reports.setResolvedAddress(cursor.getString(14));
                    reports.setCity(cursor.getString(15));
                    reports.setState(cursor.getString(16));
                    reports.setStateAbbr(cursor.getString(17));
                    reports.setCountry(cursor.getString(18));
                    reports.setCountryAbbr(cursor.getString(19));
                    reports.setZipcode(cursor.getString(20));
                    reports.setImgUrl_1(cursor.getString(21));
                    reports.setImgUrl_2(cursor.getString(22));
                    reports.setMongo_Id(cursor.getString(23));
                    reports.setIsSynced(cursor.getString(24));
                    reports.setIsImg1Uploaded(cursor.getString(25));
                    reports.setIsImg2Uploaded(cursor.getString(26));
                    reports.setThumbnailPath(cursor.getString(27));
                    reports.setReportSyncStatus(cursor.getString(28));
                    reports.setIsActive(cursor.getString(29));

                    reports_list.add(reports);

                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();

            return reports_list;

        } catch (Exception e) {
            // Any failure is logged and the list is returned as filled up to that point, which can
            // be a partial page.
            Log.e("all_reports", "" + e);
        }

        return reports_list;

    }

    //To get only matched report for share
    public Reports getMatchedReports(String mongoId) {
        // Stays null when no active row has the given mongo id.
        Reports reports = null;
        try {
            // Uses the same is_active filter and ordering as GetReports, but binds mongoId as a
            // parameter instead of building it into the text.
            String selectQuery = "SELECT  * FROM " + TABLE_REPORTS + " WHERE " + KEY_MONGO_REPORT_ID + " = ? AND " + KEY_ISACTIVE + " = \"" + "true" + "\" ORDER BY (" + KEY_DATE + ") DESC  ";
            SQLiteDatabase db = this.getWritableDatabase();

            // String.valueOf turns a null mongoId into the text 'null', which is then matched
            // literally.
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(mongoId)});

            // Each row overwrites reports, so with several matches the one returned is the last in
            // the cursor. Under the descending order, that is the row with the lowest
            // submission_date string.
            if (cursor.moveToFirst()) {
                do {

                    reports = new Reports();

                    reports.set_id(cursor.getString(0));
                    reports.set_name(cursor.getString(1));
                    reports.set_latitude(cursor.getString(2));
                    reports.setLongitude(cursor.getString(3));
                    reports.setSubmissionDate(cursor.getString(4));
                    reports.setEmail(cursor.getString(5));
                    reports.setPhone(cursor.getString(6));
                    reports.setDamageType(cursor.getString(7));
                    reports.setDamageSubType(cursor.getString(8));
                    reports.setPoleNumber(cursor.getString(9));
                    reports.setRoadblockedStatus(cursor.getString(10));
                    reports.setSafeStatus(cursor.getString(11));
                    reports.setComments(cursor.getString(12));
                    reports.setUserAddress(cursor.getString(13));
                    reports.setResolvedAddress(cursor.getString(14));
                    reports.setCity(cursor.getString(15));
                    reports.setState(cursor.getString(16));
                    reports.setStateAbbr(cursor.getString(17));
                    reports.setCountry(cursor.getString(18));
                    reports.setCountryAbbr(cursor.getString(19));
                    reports.setZipcode(cursor.getString(20));
                    reports.setImgUrl_1(cursor.getString(21));
                    reports.setImgUrl_2(cursor.getString(22));
                    reports.setMongo_Id(cursor.getString(23));
                    reports.setIsSynced(cursor.getString(24));
                    reports.setIsImg1Uploaded(cursor.getString(25));
                    reports.setIsImg2Uploaded(cursor.getString(26));
                    reports.setThumbnailPath(cursor.getString(27));
                    reports.setReportSyncStatus(cursor.getString(28));
                    reports.setIsActive(cursor.getString(29));

                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();

            return reports;

        } catch (Exception e) {
            // On failure, whatever reports holds at that moment is returned, null if no row was
            // read.
            Log.e("all_reports", "" + e);
        }

        return reports;

    }

    // updating single report
    public int Update_Reports(Reports data) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Only id and the five sync and upload fields are written; all other columns keep their
        // stored values. id is written back to its own value, so the key does not change. The
        // return value is the number of rows changed, 0 when no row has this id.
        ContentValues values = new ContentValues();
        values.put(KEY_ID, data.get_id());
        values.put(KEY_MONGO_REPORT_ID, data.getMongo_Id());
        values.put(KEY_REPORT_SYNCED, data.getIsSynced());
        values.put(KEY_IS_IMG1_UPLOADED, data.getIsImg1Uploaded());
        values.put(KEY_IS_IMG2_UPLOADED, data.getIsImg2Uploaded());
        values.put(KEY_REPORT_SYNCED_STATUS, data.getReportSyncStatus());

        // updating row
        return db.update(TABLE_REPORTS, values, KEY_ID + " = ?", new String[]{String.valueOf(data.get_id())});

    }


    // Change the sync status of every report that has statusOld to statusNew
    public int updateAllSyncStatus(String statusOld, String statusNew) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_REPORT_SYNCED_STATUS, statusNew);

        // Returns how many rows had statusOld. For example, ('inprogress', 'failed') with three
        // such rows changes and returns 3.
        return db.update(TABLE_REPORTS, values, KEY_REPORT_SYNCED_STATUS + " = ?", new String[]{String.valueOf(statusOld)});

    }


    // marking all in-progress reports as failed
    public void Update_AllReports() {

        Log.i("iRestore", "inside Update_AllReports");

        SQLiteDatabase db = this.getWritableDatabase();

        // This has the same effect as updateAllSyncStatus("inprogress", "failed") but returns no
        // row count. "failed" is also the column default.
        String updateQuery = " UPDATE " + TABLE_REPORTS + " SET " + KEY_REPORT_SYNCED_STATUS + " = \"" + "failed" + "\" "
                + " WHERE " + KEY_REPORT_SYNCED_STATUS + " = \"" + "inprogress" + "\" ";

        db.execSQL(updateQuery);

        db.close();

    }

    // updating Deleted report status
    public int updateDeletedReports(Reports data) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Only is_active changes. A Reports whose isActive is not 'true' drops out of GetReports,
        // getMatchedReports and getTotalReports, while GetSelectedReport still finds it by id.
        ContentValues values = new ContentValues();
        values.put(KEY_ID, data.get_id());
        values.put(KEY_ISACTIVE, data.getIsActive());

        // updating row
        return db.update(TABLE_REPORTS, values, KEY_ID + " = ?", new String[]{String.valueOf(data.get_id())});

    }

    // Get count of all reports where isActive = true
    public int getTotalReports() {
        // Stays 0 if the count query returns no row.
        int countTotal = 0;

        // Uses the same is_active filter as GetReports, so it bounds the useful offsets. With 23
        // active rows, offsets 0, 10 and 20 return 10, 10 and 3 reports.
        String countQuery = "SELECT  count(*) FROM " + TABLE_REPORTS + " WHERE " + KEY_ISACTIVE + "= \"" + "true" + "\" ";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        if (cursor.moveToFirst()) {
            countTotal = cursor.getInt(0);

            Log.i("iRestore", "databasecount" + countTotal);
        }

        cursor.close();

        return countTotal;
    }

    // Fetching selected report for details
    Reports GetSelectedReport(String reportId) {

        // Looks up by primary key with no is_active filter, so inactive reports are returned too,
        // and at most one row can match.
        String selectQuery = "SELECT  * FROM " + TABLE_REPORTS + " WHERE " + KEY_ID + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(reportId)});

        // Callers must pass an id that exists; with no matching row the cursor has no current row
        // for the reads below.
        if (cursor != null)
            cursor.moveToFirst();

        // Same positional mapping as GetReports: index 0 is id and index 29 is is_active.
        Reports reportDetails = new Reports();
        reportDetails.set_id(cursor.getString(0));
        reportDetails.set_name(cursor.getString(1));
        reportDetails.set_latitude(cursor.getString(2));
        reportDetails.setLongitude(cursor.getString(3));
        reportDetails.setSubmissionDate(cursor.getString(4));
        reportDetails.setEmail(cursor.getString(5));
        reportDetails.setPhone(cursor.getString(6));
        reportDetails.setDamageType(cursor.getString(7));
        reportDetails.setDamageSubType(cursor.getString(8));
        reportDetails.setPoleNumber(cursor.getString(9));
        reportDetails.setRoadblockedStatus(cursor.getString(10));
        reportDetails.setSafeStatus(cursor.getString(11));
        reportDetails.setComments(cursor.getString(12));
        reportDetails.setUserAddress(cursor.getString(13));
        reportDetails.setResolvedAddress(cursor.getString(14));
        reportDetails.setCity(cursor.getString(15));
        reportDetails.setState(cursor.getString(16));
        reportDetails.setStateAbbr(cursor.getString(17));
        reportDetails.setCountry(cursor.getString(18));
        reportDetails.setCountryAbbr(cursor.getString(19));
        reportDetails.setZipcode(cursor.getString(20));
        reportDetails.setImgUrl_1(cursor.getString(21));
        reportDetails.setImgUrl_2(cursor.getString(22));
        reportDetails.setMongo_Id(cursor.getString(23));
        reportDetails.setIsSynced(cursor.getString(24));
        reportDetails.setIsImg1Uploaded(cursor.getString(25));
        reportDetails.setIsImg2Uploaded(cursor.getString(26));
        reportDetails.setThumbnailPath(cursor.getString(27));
        reportDetails.setReportSyncStatus(cursor.getString(28));
        reportDetails.setIsActive(cursor.getString(29));

        // Close the cursor and database
        cursor.close();
        db.close();

        Log.i("iRestore", "selected report" + reportDetails);
        return reportDetails;
    }


    // delete all rows of the reports table
    public void deleteAll() {
        // Removes every row but keeps the table, so inserts work again without onCreate.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from " + TABLE_REPORTS);
        db.close();
    }


}
