package com.calrito.lib.kit.data;

import android.content.SharedPreferences;

/**
 * Batch editor of the app preferences: the puts are written together by commit().
 */
public final class PuzzEditor {

    private final SharedPreferences.Editor editor;

    public PuzzEditor(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    public PuzzEditor putString(String key, String value) {
        editor.putString(key, value);
        return this;
    }

    public boolean commit() {
        return editor.commit();
    }
}
