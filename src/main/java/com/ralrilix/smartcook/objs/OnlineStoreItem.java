/*
 * Holds one online_store row with its fields in column order, pid through note, with a getter for
 * each of the ten text fields and a setter for pid only.
 */
package com.ralrilix.smartcook.objs;

/**
 * 商店資料，對應 online_store 的一列，欄位依表格順序
 */
public class OnlineStoreItem {

    private long pid;
    private String customerId;
    /**
     * Matches the column vesion_id as it is spelled in the table.
     */
    private String versionId;
    private String menuName;
    /**
     * In the tests, a store row with storeLinkType "1" and a URL in storeOneLink makes the
     * matching video row show an order bar that opens that URL.
     */
    private String searchKeyWords;
    private String storeLinkType;
    private String storeOneLink;
    private String storeManyLink;
    private String storeActivity;
    private String activityCode;
    private String note;

    /**
     * Eleven arguments in column order; swapping two String arguments still compiles, so the order
     * must be kept by hand.
     */
    public OnlineStoreItem(long pid, String customerId, String versionId, String menuName, String searchKeyWords, String storeLinkType, String storeOneLink, String storeManyLink, String storeActivity, String activityCode, String note) {
        this.pid = pid;
        this.customerId = customerId;
        this.versionId = versionId;
        this.menuName = menuName;
        this.searchKeyWords = searchKeyWords;
        this.storeLinkType = storeLinkType;
        this.storeOneLink = storeOneLink;
        this.storeManyLink = storeManyLink;
        this.storeActivity = storeActivity;
        this.activityCode = activityCode;
        this.note = note;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getMenuName() {
        return menuName;
    }

    public String getSearchKeyWords() {
        return searchKeyWords;
    }

    public String getStoreLinkType() {
        return storeLinkType;
    }

    public String getStoreOneLink() {
        return storeOneLink;
    }

    public String getStoreManyLink() {
        return storeManyLink;
    }

    public String getStoreActivity() {
        return storeActivity;
    }

    public String getActivityCode() {
        return activityCode;
    }

    public String getNote() {
        return note;
    }
}
