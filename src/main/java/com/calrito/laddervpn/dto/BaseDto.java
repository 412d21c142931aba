package com.calrito.laddervpn.dto;

import java.io.Serializable;

/**
 * Base of the screen and list models. It travels as a Serializable intent extra, so it must not
 * also be Parcelable. PZ_CLASSTYPE names the cell a list row is drawn with (e.g. "PZSepratorCell",
 * "PZWarnCell"); PZ_MESSAGE and PZ_MESSAGE_URL are the text and link of such a cell.
 */
public class BaseDto implements Serializable {

    private String PZ_CLASSTYPE;
    private String PZ_MESSAGE;
    private String PZ_MESSAGE_URL;

    public String getPZ_CLASSTYPE() {
        return PZ_CLASSTYPE;
    }

    public void setPZ_CLASSTYPE(String PZ_CLASSTYPE) {
        this.PZ_CLASSTYPE = PZ_CLASSTYPE;
    }

    public String getPZ_MESSAGE() {
        return PZ_MESSAGE;
    }

    public void setPZ_MESSAGE(String PZ_MESSAGE) {
        this.PZ_MESSAGE = PZ_MESSAGE;
    }

    public String getPZ_MESSAGE_URL() {
        return PZ_MESSAGE_URL;
    }

    public void setPZ_MESSAGE_URL(String PZ_MESSAGE_URL) {
        this.PZ_MESSAGE_URL = PZ_MESSAGE_URL;
    }
}
