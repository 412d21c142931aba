package com.calrito.laddervpn.modules.servers.model;

import com.calrito.laddervpn.dto.BaseDto;

/**
 * One row of the server list, as the API sends it. server_id is what a pick fetches with
 * LadderDataMgr.fetchServer.
 */
public class PZServerDto extends BaseDto {

    private Long server_id;
    private String location_desc;
    private String location_desc_tip;
    private String location_icon;

    public Long getServer_id() {
        return server_id;
    }

    public String getLocation_desc() {
        return location_desc;
    }

    public String getLocation_desc_tip() {
        return location_desc_tip;
    }

    public String getLocation_icon() {
        return location_icon;
    }
}
