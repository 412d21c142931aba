/*
 * Holds the data for one settings row. This covers the title, subtitle, texts above and below, and
 * the left and right display types with their image resource IDs, which the settings adapter reads
 * when it binds a row. Each field has a plain getter and setter with no checks, so null strings,
 * null types and zero IDs are stored as given. The string type fields sit beside the enum fields,
 * and nothing here converts one into the other.
 */
package com.calrito.laddervpn.modules.settings.model;

import com.calrito.laddervpn.dto.BaseDto;

public class PZSettingDto extends BaseDto {

    private String title;//我的设置左侧文字
    private String subTitle;//我的设置右侧通知提示文字
    /**
     * Initial checked state of the switch. The adapter reads it only when the right type is
     * RIGHT_SWITCH.
     */
    private boolean wsDefault;

    private String topInset;//上面装饰说明文字
    private String bottomInsert;//下面的说明文字

    /**
     * Compared by identity in the adapter. A null value there ends up showing leftImageID.
     */
    private PZSettingTypeEnum leftSettingType;//左侧显示类型
    /**
     * A drawable resource ID, shown when the left type is neither LEFT_NONE nor LEFT_LABEL. It
     * defaults to 0 when never set.
     */
    private int leftImageID;//左侧图标ID
    private String imageName;
    private String leftType;//左侧类型
    private String vendors;

    /**
     * The adapter uses it to choose among arrow, label, image, nothing or a switch on the right
     * side.
     */
    private PZSettingTypeEnum rightSettingType;//右侧显示类型
    /**
     * A drawable resource ID, read by the adapter only for RIGHT_LABEL_IMG.
     */
    private int rightImageID;//右侧图标ID
    private String rightType;//右侧类型

    public String getBottomInsert() {
        return bottomInsert;
    }

    public String getImageName() {
        return imageName;
    }

    public int getLeftImageID() {
        return leftImageID;
    }

    public PZSettingTypeEnum getLeftSettingType() {
        return leftSettingType;
    }

    public String getLeftType() {
        return leftType;
    }

    public int getRightImageID() {
        return rightImageID;
    }

    public PZSettingTypeEnum getRightSettingType() {
        return rightSettingType;
    }

    public String getRightType() {
        return rightType;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTitle() {
        return title;
    }

    public String getTopInset() {
        return topInset;
    }

    public String getVendors() {
        return vendors;
    }

    public boolean isWsDefault() {
        return wsDefault;
    }

    public void setBottomInsert(String bottomInsert) {
        this.bottomInsert = bottomInsert;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setLeftImageID(int leftImageID) {
        this.leftImageID = leftImageID;
    }

    public void setLeftSettingType(PZSettingTypeEnum leftSettingType) {
        this.leftSettingType = leftSettingType;
    }

    public void setLeftType(String leftType) {
        this.leftType = leftType;
    }

    public void setRightImageID(int rightImageID) {
        this.rightImageID = rightImageID;
    }

    public void setRightSettingType(PZSettingTypeEnum rightSettingType) {
        this.rightSettingType = rightSettingType;
    }

    public void setRightType(String rightType) {
        this.rightType = rightType;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTopInset(String topInset) {
        this.topInset = topInset;
    }

    public void setVendors(String vendors) {
        this.vendors = vendors;
    }

    public void setWsDefault(boolean wsDefault) {
        this.wsDefault = wsDefault;
    }
}
