/*
 * Reads the sckeywords_lists table of the shared database. It looks up the keywords or qacontent
 * column of the first row matching a useid, returning "" when none matches, and counts the rows.
 * The constructor also builds a CryptoHelper and runs one decrypt whose result it discards, which
 * leaves the static decryption state set for later static decrypt calls.
 */
package com.ralrilix.smartcook.objs;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrilix.smartcook.R;

public class KeywordsDao {

    private SQLiteDatabase database;
    private CryptoHelper helper;

    public KeywordsDao(Context context) {

        helper = new CryptoHelper(context);
        CryptoHelper.decrypt(context.getString(R.string.strCanner));
        database = SmartCookDatabaseHelper.getDatabase(context);
    }

    public String getKeywords(String useId) {

        String result = "";
        // String.valueOf on a null String gives the text "null", so a null id searches for that
        // literal value.
        Cursor cursor = database.rawQuery("SELECT keywords FROM sckeywords_lists WHERE useid = ?", new String[]{ String.valueOf(useId) });
        if (cursor.moveToNext()) {
            // A matching row whose column is NULL yields null here rather than "".
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    public String getQaContent(String useId) {

        String result = "";
        Cursor cursor = database.rawQuery("SELECT qacontent FROM sckeywords_lists WHERE useid = ?", new String[]{ String.valueOf(useId) });
        if (cursor.moveToNext()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }


    public int count() {

        int count = 0;
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM sckeywords_lists", null);

        // COUNT(*) returns exactly one row, so the loop runs once.
        while (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    public void release(){

    }
}
