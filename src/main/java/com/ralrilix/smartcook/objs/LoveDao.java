/*
 * Stores rows of love_list and maps them to LoveItem objects made of the pid primary key, content,
 * url and updated_at. Reads, searches and counts walk a cursor to build a list or a number and
 * then close it. insert writes the row id that SQLite assigns back into the item, while update and
 * delete match on pid. The sort order of getAll depends on the static MainActivity.currentTabIndex
 * at the moment of the call.
 */
package com.ralrilix.smartcook.objs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrilix.smartcook.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class LoveDao {
    private SQLiteDatabase database;

    public LoveDao(Context context) {
        database = SmartCookDatabaseHelper.getDatabase(context);
    }

    /**
     * 删除
     * @param pid 主键
     * @return 是否删除
     */
    public boolean deleteByPid(long pid) {
        // pid is a long, so concatenating it gives a plain number; the method returns true when at
        // least one row was removed.
        String whereClause = "pid=" + pid;
        return database.delete("love_list", whereClause, null) > 0;
    }

    /**
     * 查询
     * @return List<LoveItem> 全部查询结果集合
     */
    public List<LoveItem> getAll() {
        List<LoveItem> list = new ArrayList<>();
        String sortString = "updated_at  DESC";
        // Tab 0 lists by updated_at with the newest first; any other tab lists by content in
        // SQLite's default ascending order.
        if (MainActivity.currentTabIndex == 0){
            sortString ="updated_at  DESC";
        }else{
            sortString ="content";
        }

        // Null columns selects every column in table order, which is the order that cursorToItem
        // reads by index.
        Cursor cursor = database.query("love_list", null, null, null, null, null, sortString, null);

        while (cursor.moveToNext()) {
            LoveItem item = cursorToItem(cursor);
            list.add(item);
        }
        cursor.close();
        return list;
    }

    /**
     * 根据内容模糊查询
     * @param searchText 查询文本
     * @return List<LoveItem> 全部查询结果集合
     */
    public List<LoveItem> searchByContent(String searchText) {
        List<LoveItem> list = new ArrayList<>();
        String where = "content LIKE ? ";
        // searchText is wrapped in % for a substring match and bound as an argument, so % or _
        // inside it still act as wildcards, and null becomes "%null%".
        String[] whereValue = { "%" + searchText + "%"};
        String orderBy = "updated_at  DESC";
        Cursor cursor = database.query("love_list",null,where,whereValue,null,null,orderBy,null);

        while (cursor.moveToNext()) {
            LoveItem item = cursorToItem(cursor);
            list.add(item);
        }
        cursor.close();
        return list;
    }

    /**
     * 查询总数
     * @return int 总数
     */
    public int count() {
        int count = 0;
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM love_list", null);

        while (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * 游标转型为具体实体对象
     * @param cursor 游标对象
     * @return 具体实体对象
     */
    public LoveItem cursorToItem(Cursor cursor) {
        // Reads by index 0 to 3, so the cursor must hold pid, content, url and updated_at in that
        // order, as the full-column queries above do.
        LoveItem item = new LoveItem();
        item.setPid(cursor.getLong(0));
        item.setContent(cursor.getString(1));
        item.setUrl(cursor.getString(2));
        item.setUpdatedAt(cursor.getLong(3));
        return item;
    }

    /**
     * 实体对象转型为ContentValues
     * @param item 具体实体对象
     * @return ContentValues
     */
    private ContentValues itemToContentValues(LoveItem item) {
        // pid is left out, so insert lets SQLite choose it and update never changes it.
        ContentValues values = new ContentValues();
        values.put("content", item.getContent());
        values.put("url", item.getUrl());
        values.put("updated_at", item.getUpdatedAt());
        return values;
    }

    /**
     * 新增
     */
    public LoveItem insert(LoveItem item) {
        ContentValues contentValues = itemToContentValues(item);
        // SQLiteDatabase.insert returns -1 on failure, and that -1 is then stored as the item's
        // pid.
        long pid = database.insert("love_list", null, contentValues);
        item.setPid(pid);
        return item;
    }

    /**
     * 修改
     */
    public boolean update(LoveItem item) {
        ContentValues contentValues =itemToContentValues(item);

        // Returns true only if a row with this pid existed and was changed.
        String whereClause = "pid=" + item.getPid();
        return database.update("love_list",contentValues,whereClause,null)>0;
    }
}
