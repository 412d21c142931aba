package com.calrito.lib.kit.network.action;

import com.calrito.lib.kit.network.PuzzNetworkService;

import java.io.File;

/**
 * Receives the outcome of a download(...).saveInto(...) on the main thread.
 */
public interface FileCallback {

    void onFileLoaded(File file, PuzzNetworkService.LoadedFrom from);

    void onFileFailed();
}
