/*
 * Selects whether matchDNS compares a DNS session by its domain or by its IP.
 */
package com.calrito.laddervpn.core.pac.rule;

public enum DNSSessionMatchType {
    domain,
    ip,
}
