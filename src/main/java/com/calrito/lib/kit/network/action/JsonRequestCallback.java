package com.calrito.lib.kit.network.action;

import com.calrito.lib.kit.network.PuzzNetworkService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the outcome of PuzzNetworkService request json(...) on the main thread: one onSuccess
 * by the shape of the body, or onFailure when the transport or the decoding fails.
 */
public abstract class JsonRequestCallback {

    public abstract void onSuccess(JSONObject result, PuzzNetworkService.LoadedFrom from);

    public abstract void onSuccess(JSONArray result, PuzzNetworkService.LoadedFrom from);

    /**
     * A body that is a JSON string.
     */
    public abstract void onSuccess(String result, PuzzNetworkService.LoadedFrom from);

    public abstract void onFailure();
}
