/*
 * BaseRule subclass holding a country code and a match flag; both match methods return null, and
 * toString prints the two fields.
 */
package com.calrito.laddervpn.core.pac.rule;

import com.calrito.laddervpn.core.ipstack.dns.DNSSession;
import com.calrito.laddervpn.core.pac.adapter.Adapter;

public class RuleCountry extends BaseRule {

    private String countryCode;
    private boolean ismatch;

    @Override
    public Adapter match(DNSSession dnsSession) {
        return null;
    }

    @Override
    public DNSSessionMatchResult matchDNS(DNSSession dnsSession, DNSSessionMatchType matchType) {

        return null;
    }


    /**
     * With countryCode CN and ismatch true, the text is RuleCountry{countryCode='CN',
     * ismatch=true}.
     */
    @Override
    public String toString() {
        return "RuleCountry{" +
                "countryCode='" + countryCode + '\'' +
                ", ismatch=" + ismatch +
                '}';
    }
}
