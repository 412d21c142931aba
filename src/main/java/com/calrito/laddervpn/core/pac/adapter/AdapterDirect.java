/*
 * Empty Adapter that AdapterFactory returns for the name DIRECT.
 */
package com.calrito.laddervpn.core.pac.adapter;

public class AdapterDirect implements Adapter {
}
