/*
 * Empty marker interface that every adapter type built by AdapterFactory implements.
 */
package com.calrito.laddervpn.core.pac.adapter;

public interface Adapter {

}
