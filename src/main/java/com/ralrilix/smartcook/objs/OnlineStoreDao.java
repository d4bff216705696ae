/*
 * Reads and writes the online_store table. insert stores an OnlineStoreItem's fields and returns
 * the item with the row id it was given, and deleteAll clears the table. Each getter returns one
 * column of the first row matching a pid or a keyword pattern, or "" when nothing matches. Like
 * KeywordsDao, the constructor creates a CryptoHelper and discards one decrypt result before
 * opening the database, which fills the static decryption state.
 */
package com.ralrilix.smartcook.objs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrilix.smartcook.R;

public class OnlineStoreDao {

    private SQLiteDatabase database;
    private CryptoHelper helper;

    public OnlineStoreDao(Context context) {

        helper = new CryptoHelper(context);
        CryptoHelper.decrypt(context.getString(R.string.strCanner));
        database = SmartCookDatabaseHelper.getDatabase(context);
    }

    public boolean deleteAll(){
        // A null whereClause deletes every row; the result is false when the table was already
        // empty.
        return database.delete("online_store",null,null)>0;
    }

    public OnlineStoreItem insert(OnlineStoreItem item) {
        ContentValues values = new ContentValues();
        values.put("customer_id", item.getCustomerId());
        values.put("vesion_id", item.getVersionId());
        values.put("menu_name", item.getMenuName());
        values.put("search_key_words", item.getSearchKeyWords());
        values.put("store_link_type", item.getStoreLinkType());
        values.put("store_onelink", item.getStoreOneLink());
        values.put("store_manylink", item.getStoreManyLink());
        values.put("store_activity", item.getStoreActivity());
        values.put("activity_code", item.getActivityCode());
        values.put("note", item.getNote());
        // The row id, or -1 if the insert failed, is written back into the item.
        long pid = database.insert("online_store", null, values);
        item.setPid(pid);
        return item;
    }

    /**
     * 根据keywords查询店铺链接(store_onelink)
     * @param keywords 关键字
     * @return 店铺链接(store_onelink)
     */
    public String getStoreOneLinkByKeywords(String keywords) {
        String result = "";
        // keywords is the LIKE pattern itself, with no % added, so without caller-supplied
        // wildcards it matches the whole value, ignoring case for ASCII letters. With no ORDER BY,
        // the row chosen among several matches is not fixed.
        Cursor cursor = database.rawQuery("SELECT store_onelink FROM online_store WHERE search_key_words LIKE ?", new String[]{ keywords });
        if (cursor.moveToNext()) {
            // A matching row whose column is NULL yields null rather than "".
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }


    public String getStoreManyLink(String pid) {
        String result = "";
        // The pid string is bound as a query argument; a missing pid returns "".
        Cursor cursor = database.rawQuery("SELECT store_manylink FROM online_store WHERE pid = ?", new String[]{ String.valueOf(pid) });
        if (cursor.moveToNext()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Same single-row lookup as getStoreManyLink, applied to menu_name; the getters below repeat
     * it for their own columns.
     */
    public String getMenuName(String pid) {
        String result = "";
        Cursor cursor = database.rawQuery("SELECT menu_name FROM online_store WHERE pid = ?", new String[]{ String.valueOf(pid) });
        if (cursor.moveToNext()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    public String getActivityCode(String pid) {
        String result = "";
        Cursor cursor = database.rawQuery("SELECT activity_code FROM online_store WHERE pid = ?", new String[]{ String.valueOf(pid) });
        if (cursor.moveToNext()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    public String getSearchKeyWords(String pid) {
        String result = "";
        Cursor cursor = database.rawQuery("SELECT search_key_words FROM online_store WHERE pid = ?", new String[]{ String.valueOf(pid) });
        if (cursor.moveToNext()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    public String getStoreActivity(String pid) {
        String result = "";
        Cursor cursor = database.rawQuery("SELECT store_activity FROM online_store WHERE pid = ?", new String[]{ String.valueOf(pid) });
        if (cursor.moveToNext()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    public String getCustomerId(String pid) {
        String result = "";
        Cursor cursor = database.rawQuery("SELECT customer_id FROM online_store WHERE pid = ?", new String[]{ String.valueOf(pid) });
        if (cursor.moveToNext()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    public int count() {
        int count = 0;
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM online_store", null);

        // COUNT(*) returns a single row, so this runs once.
        while (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

}
