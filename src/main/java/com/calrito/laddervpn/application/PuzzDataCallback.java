package com.calrito.laddervpn.application;

/**
 * <h1>PuzzDataCallback</h1>
 * Generic DataCallback, parse success data to a special struct .
 *
 * @param <T>  the target struct
 */

public abstract class PuzzDataCallback<T> {

    /**
     * Receives the parsed result; onFailure receives a message and response.
     */
    abstract public void onSuccess(T data);

    abstract public void onFailure(String message, Object response);
}
