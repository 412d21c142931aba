package com.calrito.laddervpn.dto;

/**
 * Parameters handed to the connect screen. doit is set after a server switch, so the screen knows
 * the running connection must be stopped.
 */
public class ParamDto extends BaseDto {

    private boolean doit;

    public boolean getDoit() {
        return doit;
    }

    public void setDoit(boolean doit) {
        this.doit = doit;
    }
}
