/*
 * Immutable data for one video row, whose link holds the video id, for example "v001", that
 * playVideo hands to the player.
 */
package com.ralrilix.smartcook.objs;

/**
 * 影片結果
 * @param title 標題
 * @param thumbnailUrl 縮圖網址
 * @param link 影片編號
 */
public class ResultItem {

    private String title;
    private String thumbnailUrl;
    private String link;

    public ResultItem(String title, String thumbnailUrl, String link) {
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getLink() {
        return link;
    }
}
