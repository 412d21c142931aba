/*
 * Empty Adapter that AdapterFactory returns for the name SHADOWSOCKS.
 */
package com.calrito.laddervpn.core.pac.adapter;

public class AdapterShadowsocks implements Adapter {
}
