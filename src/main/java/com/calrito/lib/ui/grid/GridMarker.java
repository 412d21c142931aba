package com.calrito.lib.ui.grid;

/** Marker interface. */
public interface GridMarker {
}
