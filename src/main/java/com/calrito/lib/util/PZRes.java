package com.calrito.lib.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.calrito.lib.kit.application.PuzzApplication;

/**
 * Resource look-ups: strings by name, drawables and colours by id.
 */
public final class PZRes {

    private PZRes() {
    }

    /**
     * The string resource called name, or "" when there is none.
     */
    public static String stringValue(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    public static Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(PuzzApplication.context, id);
    }

    /**
     * The colour value of a colour resource.
     */
    public static int getColor(int id) {
        return ContextCompat.getColor(PuzzApplication.context, id);
    }
}
