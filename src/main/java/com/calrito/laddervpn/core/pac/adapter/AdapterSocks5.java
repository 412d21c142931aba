/*
 * Empty Adapter that AdapterFactory returns for the name SOCKS5.
 */
package com.calrito.laddervpn.core.pac.adapter;

public class AdapterSocks5 implements Adapter {

}
