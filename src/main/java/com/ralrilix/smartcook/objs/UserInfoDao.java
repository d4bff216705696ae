/*
 * Wraps the user_Info table of the shared database. It counts rows, reads devicesid and tag_a from
 * the first row returned, loads a full row by pid into a UserInfoItem, rewrites tag_b and inserts
 * new rows. The single-value reads return "" when the table is empty, and findByPid returns null
 * when no row matches.
 */
package com.ralrilix.smartcook.objs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class UserInfoDao {

    private SQLiteDatabase database;

    public UserInfoDao(Context context){
        database = SmartCookDatabaseHelper.getDatabase(context);
    }

    public int getUserCount(){

        int userCount = 0;
        // COUNT(*) always returns one row, so userCount is set exactly once.
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM user_Info",null);
        while (cursor.moveToNext()){
            userCount = cursor.getInt(0);
        }
        cursor.close();

        return userCount;
    }

    public String getDeviceId(){

        String deviceId = "";
        // With no ORDER BY, this reads whichever row SQLite returns first; when the table holds
        // one row, it is that row.
        Cursor cursor = database.rawQuery("SELECT devicesid From user_Info",null);
        if (cursor.moveToNext()){
            deviceId = cursor.getString(0);
        }
        cursor.close();

        return deviceId;
    }

    public String getUserName(){

        String userName = "";
        // The stored user's name is tag_a of the first row, and "" comes back when the table is empty.
        Cursor cursor = database.rawQuery("SELECT tag_a From user_Info",null);
        if (cursor.moveToNext()){
            userName = cursor.getString(0);
        }
        cursor.close();

        return userName;
    }

    /**
     * 依主键查询，查无资料时为 null
     */
    public UserInfoItem findByPid(long pid){
        UserInfoItem item = null;
        // The column order must match the UserInfoItem constructor's arguments: index 0 and 13 are
        // read as longs and 1 to 12 as strings.
        Cursor cursor = database.rawQuery("SELECT pid, licence_way, devicesid, tag_a, tag_b, tag_c, tag_d, tag_e, tag_f,"
                + " tag_g, tag_h, tag_I, tag_j, insert_date FROM user_Info WHERE pid = ?", new String[]{ String.valueOf(pid) });
        if (cursor.moveToNext()){
            item = new UserInfoItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
                    cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
                    cursor.getString(12), cursor.getLong(13));
        }
        cursor.close();
        return item;
    }

    /**
     * 修改 tag_b（不再显示提示）
     */
    public boolean updateTagB(String tagB){
        ContentValues contentValues = new ContentValues();
        contentValues.put("tag_b",tagB);
        // A null whereClause updates tag_b in every row; the result is false only when the table
        // is empty.
        return database.update("user_Info",contentValues,null,null)>0;
    }

    /**
     * 新增
     */
    public UserInfoItem insert(UserInfoItem item){
        ContentValues contentValues = new ContentValues();
        contentValues.put("licence_way",item.getLicenceWay());
        contentValues.put("devicesid",item.getDevicesId());
        contentValues.put("tag_a",item.getTagA());
        contentValues.put("tag_b",item.getTagB());
        contentValues.put("tag_c",item.getTagC());
        contentValues.put("tag_d",item.getTagD());
        contentValues.put("tag_e",item.getTagE());
        contentValues.put("tag_f",item.getTagF());
        contentValues.put("tag_g",item.getTagG());
        contentValues.put("tag_h",item.getTagH());
        contentValues.put("tag_I",item.getTagI());
        contentValues.put("tag_j",item.getTagJ());
        contentValues.put("insert_date",item.getInsertDate());
        // pid is left out so SQLite assigns it; the returned id, or -1 on failure, is written back
        // through setId.
        long pid = database.insert("user_Info",null,contentValues);
        item.setId(pid);
        return item;
    }
}
