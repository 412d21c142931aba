package com.calrito.laddervpn;

public final class Constant {

    /**
     * Intent extra (boolean): the welcome screen was opened because the session ended.
     */
    public static final String INTENT_OUTAPP_TOLOGIN = "INTENT_OUTAPP_TOLOGIN";

    private Constant() {
    }
}
