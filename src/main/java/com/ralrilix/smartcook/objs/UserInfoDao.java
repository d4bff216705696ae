package com.ralrilix.smartcook.objs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class UserInfoDao {

    private SQLiteDatabase database;

    public UserInfoDao(Context contexts){
        database = SmartCookDatabaseHelper.getDatabase(contexts);
    }

    public int getUserCount(){

        int userCount = 0;
        // COUNT(*) yields a single row, so the loop reads one value.
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM user_Info",null);
        while (cursor.moveToNext()){
            userCount = cursor.getInt(0);
        }

        return userCount;
    }

    public String getDeviceId(){

        String deviceId = "";
        // Only the first row's devicesid is read, and "" comes back when the table is empty.
        Cursor cursor = database.rawQuery("SELECT devicesid From user_Info",null);
        if (cursor.moveToNext()){
            deviceId = cursor.getString(0);
        }

        return deviceId;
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
        // Column names are the table's own, tag_I included.
        contentValues.put("tag_I",item.getTagI());
        contentValues.put("tag_j",item.getTagJ());
        contentValues.put("insert_date",item.getInsertDate());
        // insert returns -1 on failure, and that value becomes the item's id.
        long pid = database.insert("user_Info",null,contentValues);
        item.setId(pid);
        return item;
    }
}
