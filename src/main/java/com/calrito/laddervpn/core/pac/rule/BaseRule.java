/*
 * Abstract rule: subclasses pick an Adapter for a DNS session and give a DNSSessionMatchResult
 * when matched by domain or by IP.
 */
package com.calrito.laddervpn.core.pac.rule;

import com.calrito.laddervpn.core.ipstack.dns.DNSSession;
import com.calrito.laddervpn.core.pac.adapter.Adapter;

public abstract class BaseRule {

    private Adapter adapter;


    abstract public Adapter match(DNSSession dnsSession);

    abstract public DNSSessionMatchResult matchDNS(DNSSession dnsSession, DNSSessionMatchType matchType);

}
