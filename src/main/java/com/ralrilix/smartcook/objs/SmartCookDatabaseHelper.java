/*
 * Owns the SQLite schema and gives out one writable database per application context. getDatabase
 * is synchronized and builds a new helper only when the application context differs from the
 * cached one, for example a new Application in each test; otherwise every caller shares the same
 * helper.
 */
package com.ralrilix.smartcook.objs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database, shared by every DAO.
 */
public class SmartCookDatabaseHelper extends SQLiteOpenHelper {

    private static SmartCookDatabaseHelper instance;
    private final Context appContext;

    private SmartCookDatabaseHelper(Context appContext) {
        // Version 1 with an empty onUpgrade, so raising this number runs no migration and leaves
        // the existing tables unchanged.
        super(appContext, "smartcook.db", null, 1);
        this.appContext = appContext;
    }

    /**
     * 取得共用的資料庫
     */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        Context appContext = context.getApplicationContext();
        // Contexts are compared by identity, so a helper bound to an earlier Application is never
        // reused.
        if (instance == null || instance.appContext != appContext) {
            instance = new SmartCookDatabaseHelper(appContext);
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // love_list keeps this column order, which LoveDao.cursorToItem reads by position.
        db.execSQL("CREATE TABLE love_list (pid INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT, url TEXT, updated_at INTEGER)");
        // No primary key, so duplicate rows are allowed.
        db.execSQL("CREATE TABLE sckeywords_lists (useid TEXT, keywords TEXT, qacontent TEXT)");
        // No AUTOINCREMENT, so after deleteAll the new rows are numbered from 1 again.
        db.execSQL("CREATE TABLE online_store (pid INTEGER PRIMARY KEY, customer_id TEXT, vesion_id TEXT, menu_name TEXT,"
                + " search_key_words TEXT, store_link_type TEXT, store_onelink TEXT, store_manylink TEXT,"
                + " store_activity TEXT, activity_code TEXT, note TEXT)");
        // pid is a rowid alias, so a row inserted without a pid gets the next number, 1 in an
        // empty table.
        db.execSQL("CREATE TABLE user_Info (pid INTEGER PRIMARY KEY, licence_way TEXT, devicesid TEXT, tag_a TEXT,"
                + " tag_b TEXT, tag_c TEXT, tag_d TEXT, tag_e TEXT, tag_f TEXT, tag_g TEXT, tag_h TEXT, tag_I TEXT,"
                + " tag_j TEXT, insert_date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
