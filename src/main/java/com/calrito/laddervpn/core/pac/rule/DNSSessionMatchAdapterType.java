/*
 * Two-constant enum, direct or proxy, for the adapter side of a DNS session match.
 */
package com.calrito.laddervpn.core.pac.rule;

public enum DNSSessionMatchAdapterType {
    direct,
    proxy,
}
