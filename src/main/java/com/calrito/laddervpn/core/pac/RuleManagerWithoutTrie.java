/*
 * Makes the proxy-or-direct decision without a trie. It holds exact domains and substring keywords
 * in hash sets and IP ranges in sorted maps. All rule collections are static, so every instance
 * sees the same rules, and getInstance creates one that imports the rules stored under the "rules"
 * key. importRules turns each line into a typed rule for addRule, which files domains and keywords
 * into sets and turns CIDR ranges into start-to-end entries. needProxy checks exact domains, then
 * keywords, then IP ranges, and caches nothing.
 */
package com.calrito.laddervpn.core.pac;

import com.calrito.laddervpn.constant.PZKey;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.TreeMap;

public class RuleManagerWithoutTrie {
    private static final HashSet<String> domainProxyRules = new HashSet<>();
    private static final HashSet<String> domainDirectRules = new HashSet<>();
    private static final HashSet<String> domainRejectRules = new HashSet<>();

    private static final HashSet<String> keywordProxyRules = new HashSet<>();
    private static final HashSet<String> keywordDirectRules = new HashSet<>();

    private static final TreeMap<Long, Long> ipProxyRules = new TreeMap<>();
    private static final TreeMap<Long, Long> ipDirectRules = new TreeMap<>();

    public boolean needProxy(String domain, String ip) {
        long ipLong = ipToLong(ip);
        return needProxy(domain, ipLong);
    }

    /**
     * Order settles conflicts: an exact proxy rule beats exact direct and reject rules, any proxy
     * keyword beats any direct keyword, and an address in both IP lists goes to the proxy. A
     * domain that matches nothing still falls through to the IP checks, and anything unmatched
     * goes direct.
     */
    public boolean needProxy(String domain, long ipLong) {
        if (domain != null) {
            if (domainProxyRules.contains(domain)) return true;
            if (domainDirectRules.contains(domain)) return false;
            if (domainRejectRules.contains(domain)) return false;

            for (String keyword : keywordProxyRules) {
                if (domain.contains(keyword)) return true;
            }
            for (String keyword : keywordDirectRules) {
                if (domain.contains(keyword)) return false;
            }
        }
        if (ipMatches(ipProxyRules, ipLong)) return true;
        if (ipMatches(ipDirectRules, ipLong)) return false;
        return false;
    }

    private RuleManagerWithoutTrie() {
        importRules(PZKey.valueForKey("rules"));
    }

    private void addIpRule(TreeMap<Long, Long> rules, String ipRange) {
        String[] parts = ipRange.split("/");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid IP range: " + ipRange);
        }
        long ipLong = ipToLong(parts[0]);
        int prefixLength = Integer.parseInt(parts[1]);
        // network mask over the 32 bits of an IPv4 address
        long mask = ~(0xFFFFFFFFL >>> prefixLength);
        long startIp = ipLong & mask;
        long endIp = startIp + (~mask);
        rules.merge(startIp, endIp, Math::max);
    }

    private static RuleManagerWithoutTrie instance;

    public static synchronized RuleManagerWithoutTrie getInstance() {
        if (instance == null) {
            instance = new RuleManagerWithoutTrie();
        }
        return instance;
    }

    private boolean ipMatches(TreeMap<Long, Long> rules, long ipLong) {
        // A wider range may start below a narrower one nested in it, so every range that starts
        // at or below the address is checked.
        for (long endIp : rules.headMap(ipLong, true).values()) {
            if (ipLong <= endIp) return true;
        }
        return false;
    }

    private long ipToLong(String ip) {
        try {
            // A textual address literal is parsed directly; any other name is resolved through the
            // system resolver, which can block.
            InetAddress inetAddress = InetAddress.getByName(ip);
            byte[] addressBytes = inetAddress.getAddress();
            long result = 0;
            for (byte b : addressBytes) {
                result = (result << 8) | (b & 0xFF);
            }
            return result;
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Invalid IP address: " + ip, e);
        }
    }

    /**
     * Synchronized on the instance, so writers going through addRule or importRules do not
     * interleave. The value is stored as given with no trimming, and a malformed IP range throws
     * out of the import that called it.
     */
    public synchronized void addRule(String type, String value) {
        switch (type) {
            case "domain-proxy":
                domainProxyRules.add(value);
                break;
            case "domain-direct":
                domainDirectRules.add(value);
                break;
            case "domain-reject":
                domainRejectRules.add(value);
                break;
            case "keyword-proxy":
                keywordProxyRules.add(value);
                break;
            case "keyword-direct":
                keywordDirectRules.add(value);
                break;
            case "ip-proxy":
                addIpRule(ipProxyRules, value);
                break;
            case "ip-direct":
                addIpRule(ipDirectRules, value);
                break;
            default:
                throw new IllegalArgumentException("Unknown rule type: " + type);
        }
    }

    /**
     * Any number of sections is accepted and sections after the fifth are ignored. Every line
     * needs a comma, so a bare IP range without one is skipped. "k," proxy and direct lines become
     * keyword rules; reject lines are always exact domain rules.
     */
    public synchronized void importRules(String ruleString) {
        String[] sections = ruleString.split("\\*\\*\\*section\\*\\*\\*");

        for (int i = 0; i < sections.length; i++) {
            String[] lines = sections[i].split("\n");
            for (String line : lines) {
                if (line.trim().isEmpty()) continue;
                // Splits on the first comma only, so the tag is parts[0] and the value keeps any
                // later commas and any surrounding whitespace.
                String[] parts = line.split(",", 2);
                if (parts.length != 2) continue;

                switch (i) {
                    case 0:
                        addRule("ip-proxy", parts[1]);
                        break;
                    case 1:
                        addRule("ip-direct", parts[1]);
                        break;
                    case 2:
                        addRule("domain-reject", parts[1]);
                        break;
                    case 3:
                        // Any tag other than exactly "k", including "s", makes an exact domain
                        // rule.
                        addRule("k".equals(parts[0]) ? "keyword-proxy" : "domain-proxy", parts[1]);
                        break;
                    case 4:
                        addRule("k".equals(parts[0]) ? "keyword-direct" : "domain-direct", parts[1]);
                        break;
                }
            }
        }
    }

    /**
     * These checks use the same sets as needProxy but skip the IP step, and each looks only at its
     * own rules, so one domain can be both direct and proxy here.
     */
    public boolean isDirect(String domain) {
        if (domainDirectRules.contains(domain)) {
            return true;
        }
        for (String keyword : keywordDirectRules) {
            if (domain.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    public boolean isProxy(String domain) {
        if (domainProxyRules.contains(domain)) {
            return true;
        }

        for (String keyword : keywordProxyRules) {
            if (domain.contains(keyword)) {
                return true;
            }
        }

        return false;
    }

    public boolean isRejected(String domain) {
        return domainRejectRules.contains(domain);
    }

}
