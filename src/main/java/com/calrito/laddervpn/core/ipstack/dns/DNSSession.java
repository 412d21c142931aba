/*
 * Holds a DNS session's match adapter type, which starts as direct for every new session.
 */
package com.calrito.laddervpn.core.ipstack.dns;

import com.calrito.laddervpn.core.pac.rule.DNSSessionMatchAdapterType;

public class DNSSession {
    public DNSSessionMatchAdapterType matchAdapterType;

    public DNSSession() {
        matchAdapterType = DNSSessionMatchAdapterType.direct;
    }
}
