/*
 * Holds one user_Info row: pid, licence_way, devicesid, the ten columns tag_a to tag_j, and
 * insert_date in epoch milliseconds.
 */
package com.ralrilix.smartcook.objs;

/**
 * 使用者資料，對應 user_Info 的一列
 */
public class UserInfoItem {

    /**
     * Maps to the pid column.
     */
    private long id;
    private String licenceWay;
    private String devicesId;
    /**
     * MainActivity stores the user name here and "0" in tagB when it creates the first row.
     */
    private String tagA;
    private String tagB;
    private String tagC;
    private String tagD;
    private String tagE;
    private String tagF;
    private String tagG;
    private String tagH;
    private String tagI;
    private String tagJ;
    private long insertDate;

    /**
     * Fourteen arguments in column order; swapped String arguments still compile, so keep the
     * order by hand.
     */
    public UserInfoItem(long id, String licenceWay, String devicesId, String tagA, String tagB, String tagC, String tagD, String tagE, String tagF, String tagG, String tagH, String tagI, String tagJ, long insertDate) {
        this.id = id;
        this.licenceWay = licenceWay;
        this.devicesId = devicesId;
        this.tagA = tagA;
        this.tagB = tagB;
        this.tagC = tagC;
        this.tagD = tagD;
        this.tagE = tagE;
        this.tagF = tagF;
        this.tagG = tagG;
        this.tagH = tagH;
        this.tagI = tagI;
        this.tagJ = tagJ;
        this.insertDate = insertDate;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLicenceWay() {
        return licenceWay;
    }

    public String getDevicesId() {
        return devicesId;
    }

    public String getTagA() {
        return tagA;
    }

    public String getTagB() {
        return tagB;
    }

    public String getTagC() {
        return tagC;
    }

    public String getTagD() {
        return tagD;
    }

    public String getTagE() {
        return tagE;
    }

    public String getTagF() {
        return tagF;
    }

    public String getTagG() {
        return tagG;
    }

    public String getTagH() {
        return tagH;
    }

    public String getTagI() {
        return tagI;
    }

    public String getTagJ() {
        return tagJ;
    }

    public long getInsertDate() {
        return insertDate;
    }
}
