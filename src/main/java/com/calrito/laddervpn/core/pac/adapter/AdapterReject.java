/*
 * Empty Adapter that AdapterFactory returns for the name REJECT.
 */
package com.calrito.laddervpn.core.pac.adapter;

public class AdapterReject implements Adapter {
}
