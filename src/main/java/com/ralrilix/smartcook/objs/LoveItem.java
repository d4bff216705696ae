/*
 * Holds one love_list row as LoveDao reads and writes it: pid, content, url and updatedAt. It
 * implements Serializable, so it can pass through Java serialization.
 */
package com.ralrilix.smartcook.objs;

import java.io.Serializable;

/**
 * 我的喜爱
 * @param pid 编号。
 * @param content 内容。
 * @param url 链接。
 * @param updatedAt 时间
 */
public class LoveItem implements Serializable {

    private String content;
    private long pid;
    /**
     * LoveDao sorts by this value, newest first, when tab 0 is active.
     */
    private long updatedAt;
    private String url;

    /**
     * LoveDao.cursorToItem uses this constructor and then fills each field through the setters.
     */
    public LoveItem() {
    }

    public LoveItem(long pid, String content, String url, long updatedAt) {
        this.pid = pid;
        this.content = content;
        this.url = url;
        this.updatedAt = updatedAt;
    }

    public String getContent() {
        return content;
    }

    public long getPid() {
        return pid;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getUrl() {
        return url;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
