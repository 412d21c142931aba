/*
 * The four outcomes that a BaseRule.matchDNS call can return.
 */
package com.calrito.laddervpn.core.pac.rule;

public enum DNSSessionMatchResult {
    real,
    fake,
    unknown,
    pass,
}
