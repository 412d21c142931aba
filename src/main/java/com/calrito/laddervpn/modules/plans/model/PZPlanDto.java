/*
 * Plain data holder for one subscription plan, with one private field and a getter and setter pair
 * per value and no logic of its own. Accessor names keep the underscored field names exactly, and
 * the numeric values are boxed Long, so any of them may be null. The plan list row reads the name,
 * description, price text and icon URL from it.
 */
package com.calrito.laddervpn.modules.plans.model;

import com.calrito.laddervpn.dto.BaseDto;

/**
 * Extends BaseDto, so it can be passed wherever the list framework expects a BaseDto item.
 */
public class PZPlanDto extends BaseDto {

    private Long max_docker;
    private String order_info;
    /**
     * Unlike the other fields this one is upper case, and its accessors keep that spelling as
     * getPZ_URL and setPZ_URL.
     */
    private String PZ_URL;
    private String plan_days;
    private String plan_desc;
    /**
     * Two separate icon values are kept; the list row loads its image from plan_icon_url, not from
     * this one.
     */
    private String plan_icon;
    private String plan_icon_url;
    private Long plan_id;
    private String plan_name;
    private String plan_price;
    /**
     * Display-ready price text that the list row shows as-is, kept apart from the raw plan_price
     * and its unit.
     */
    private String plan_price_desc;
    private String plan_price_unit;
    private String plan_sku;
    private Long total_user;

    public Long getMax_docker() {
        return max_docker;
    }

    public void setMax_docker(Long max_docker) {
        this.max_docker = max_docker;
    }

    public String getOrder_info() {
        return order_info;
    }

    public void setOrder_info(String order_info) {
        this.order_info = order_info;
    }

    public String getPZ_URL() {
        return PZ_URL;
    }

    public void setPZ_URL(String PZ_URL) {
        this.PZ_URL = PZ_URL;
    }

    public String getPlan_days() {
        return plan_days;
    }

    public void setPlan_days(String plan_days) {
        this.plan_days = plan_days;
    }

    public String getPlan_desc() {
        return plan_desc;
    }

    public void setPlan_desc(String plan_desc) {
        this.plan_desc = plan_desc;
    }

    public String getPlan_icon() {
        return plan_icon;
    }

    public void setPlan_icon(String plan_icon) {
        this.plan_icon = plan_icon;
    }

    public Long getPlan_id() {
        return plan_id;
    }

    public void setPlan_id(Long plan_id) {
        this.plan_id = plan_id;
    }

    public String getPlan_name() {
        return plan_name;
    }

    public void setPlan_name(String plan_name) {
        this.plan_name = plan_name;
    }

    public String getPlan_price() {
        return plan_price;
    }

    public void setPlan_price(String plan_price) {
        this.plan_price = plan_price;
    }

    public String getPlan_price_desc() {
        return plan_price_desc;
    }

    public void setPlan_price_desc(String plan_price_desc) {
        this.plan_price_desc = plan_price_desc;
    }

    public String getPlan_price_unit() {
        return plan_price_unit;
    }

    public void setPlan_price_unit(String plan_price_unit) {
        this.plan_price_unit = plan_price_unit;
    }

    public String getPlan_sku() {
        return plan_sku;
    }

    public void setPlan_sku(String plan_sku) {
        this.plan_sku = plan_sku;
    }

    public Long getTotal_user() {
        return total_user;
    }

    public void setTotal_user(Long total_user) {
        this.total_user = total_user;
    }

    public String getPlan_icon_url() {
        return plan_icon_url;
    }

    public void setPlan_icon_url(String plan_icon_url) {
        this.plan_icon_url = plan_icon_url;
    }
}
