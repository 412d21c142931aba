/*
 * BaseRule subclass whose match and matchDNS both return null for any input, and whose string form
 * is always the fixed text RuleALL{}.
 */
package com.calrito.laddervpn.core.pac.rule;

import android.support.annotation.NonNull;

import com.calrito.laddervpn.core.ipstack.dns.DNSSession;
import com.calrito.laddervpn.core.pac.adapter.Adapter;

public class RuleALL extends BaseRule {

    @Override
    public Adapter match(DNSSession dnsSession) {
        return null;
    }

    @Override
    public DNSSessionMatchResult matchDNS(DNSSession dnsSession, DNSSessionMatchType matchType) {
        return null;
    }

    @NonNull
    @Override
    public String toString() {
        return "RuleALL{}";
    }
}
