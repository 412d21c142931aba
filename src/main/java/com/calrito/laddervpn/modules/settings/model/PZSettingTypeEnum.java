/*
 * Lists the display types for the left and right sides of a settings row. Each type has a
 * lowercase db code and an upper-case code. A static map, built once when the class loads, lets
 * getType turn a code string back into a constant regardless of case.
 */
package com.calrito.laddervpn.modules.settings.model;

import com.calrito.lib.util.StringUtil;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PZSettingTypeEnum {
    LEFT_NONE("left_none", "LEFT_NONE")
    , LEFT_IMG_LABEL("left_img_label", "LEFT_IMG_LABEL")
    , LEFT_LABEL("left_label", "LEFT_LABEL")
    , RIGHT_NONE("right_none", "RIGHT_NONE")
    , RIGHT_ARROW("right_arrow", "RIGHT_ARROW")
    , RIGHT_LABEL_ARROW("right_label_arrow", "RIGHT_LABEL_ARROW")
    , RIGHT_LABEL_IMG("right_label_img", "RIGHT_LABEL_IMG")
    , RIGHT_LABEL("right_label", "RIGHT_LABEL")
    , RIGHT_SWITCH("right_switch", "RIGHT_SWITCH")
    ;

    /**
     * Keyed by the lowercased db code. The static block fills it after every constant has been
     * constructed.
     */
    private static final Map<String, PZSettingTypeEnum> LOOKUP = new HashMap<String, PZSettingTypeEnum>();
    private String dbcode;
    private String utfCode;

    static {
        for (PZSettingTypeEnum s : EnumSet.allOf(PZSettingTypeEnum.class))
            LOOKUP.put(s.getDbCode().toLowerCase(), s);
    }

    PZSettingTypeEnum(String dbCode, String utfCode) {
        // Storing the code in lowercase keeps it in line with the lowercased keys and lookups.
        this.dbcode = dbCode.toLowerCase();
        this.utfCode = utfCode;
    }

    /**
     * A null, empty or unknown code falls back to LEFT_NONE, which never returns null. For
     * example, right_Arrow lowercases to right_arrow and gives RIGHT_ARROW, while an unlisted code
     * gives LEFT_NONE.
     */
    public static PZSettingTypeEnum getType(String code) {
        if (StringUtil.isNullOrEmpty(code))
            return LEFT_NONE;

        PZSettingTypeEnum lt = LOOKUP.get(code.toLowerCase());
        return lt == null ? LEFT_NONE : lt;
    }

    public String getDbCode() {
        return this.dbcode;
    }

    /**
     * Returns the utf code.
     */
    public String getUtfCode() {
        return this.utfCode;
    }
}
