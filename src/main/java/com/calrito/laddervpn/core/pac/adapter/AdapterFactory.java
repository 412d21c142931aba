/*
 * Maps an adapter name to a new Adapter instance, ignoring case.
 */
package com.calrito.laddervpn.core.pac.adapter;

public class AdapterFactory {

    /**
     * Each call builds a new instance; "socks5" and "Socks5" both yield AdapterSocks5, while null
     * or any unlisted name returns null.
     */
    public Adapter getAdapter(String name) {
        Adapter adapter = null;
        if (name == null)
            return null;

        if (name.equalsIgnoreCase("DIRECT")) {
            adapter = new AdapterDirect();
        } else if (name.equalsIgnoreCase("REJECT")) {
            adapter = new AdapterReject();
        } else if (name.equalsIgnoreCase("SOCKS5")) {
            adapter = new AdapterSocks5();
        } else if (name.equalsIgnoreCase("SHADOWSOCKS")) {
            adapter = new AdapterShadowsocks();
        }

        return adapter;
    }


}
