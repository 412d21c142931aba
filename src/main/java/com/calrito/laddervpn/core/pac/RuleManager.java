/*
 * Decides whether a connection should go through the proxy from a host name, an IPv4 address or
 * both. It uses rules parsed into one trie per domain outcome and one sorted range map per IP
 * outcome. getInstance builds the single instance, which imports the rules stored under the
 * "rules" key. needProxy then tries domain rules before IP rules and keeps each decided answer in
 * LRU caches of 1000 entries, while a flag set by setALL sends everything to the proxy.
 */
package com.calrito.laddervpn.core.pac;

import android.util.LruCache;

import com.calrito.laddervpn.constant.PZKey;
import com.calrito.laddervpn.core.ipstack.header.CommonMethods;

import java.util.TreeMap;

public class RuleManager {
    private final TrieNode domainRejectTrie = new TrieNode();
    private final TrieNode domainProxyTrie = new TrieNode();
    private final TrieNode domainDirectTrie = new TrieNode();
    /**
     * Keyed by the first address of a range and valued by its last address, both as 32-bit values
     * held in longs.
     */
    private final TreeMap<Long, Long> ipListProxy = new TreeMap<>();
    private final TreeMap<Long, Long> ipListDirect = new TreeMap<>();

    private final LruCache<String, Boolean> ipCache = new LruCache<>(1000);
    private final LruCache<String, Boolean> domainCache = new LruCache<>(1000);

    private boolean isALL = false;


    public boolean needProxy(String domain, String ip) {
        if (isALL) return true;
        // The domain cache is read before the IP cache, so once a domain is decided its address is
        // never looked at again. Answers are cached only when some rule matched; a pair that
        // matches nothing is worked out again on every call.
        if (domain != null && domainCache.get(domain) != null) return domainCache.get(domain);
        if (ip != null && ipCache.get(ip) != null) return ipCache.get(ip);

        // Domain rules match as substrings, and reject and direct are tested before proxy, so a
        // domain listed both as reject and as proxy never goes to the proxy.
        if (domain != null) {
            if (domainRejectTrie.contains(domain)) {
                return cacheResult(domain, false);
            }
            if (domainDirectTrie.contains(domain)) {
                return cacheResult(domain, false);
            }
            if (domainProxyTrie.contains(domain)) {
                return cacheResult(domain, true);
            }
        }
        // An address inside both a direct and a proxy range is sent direct, because the direct
        // ranges are tested first.
        if (ip != null) {
            if (isIPInRange(ipListDirect, ip)) {
                return cacheIPResult(ip, false);
            }
            if (isIPInRange(ipListProxy, ip)) {
                return cacheIPResult(ip, true);
            }
        }
        return false;
    }

    public boolean needProxy(String domain, int ip) {
        return needProxy(domain, CommonMethods.ipIntToString(ip));
    }

    private RuleManager() {
        importRules(PZKey.valueForKey("rules"));
    }

    private void addIPRange(TreeMap<Long,Long> list, String range) {
        String[] parts = range.split("/");
        long ip = CommonMethods.ipStringToInt(parts[0]);
        long hostMask = (1L << (32 - Integer.parseInt(parts[1]))) - 1L;
        list.merge(~hostMask & ip, ip | hostMask, Math::max);
    }

    private boolean cacheIPResult(String key, boolean isProxy) {
        ipCache.put(key, isProxy);
        return isProxy;
    }

    private boolean cacheResult(String domain, boolean isProxy) {
        domainCache.put(domain, isProxy);
        return isProxy;
    }

    private static RuleManager instance;

    public static synchronized RuleManager getInstance() {
        if (instance == null) {
            instance = new RuleManager();
        }
        return instance;
    }

    private boolean isIPInRange(TreeMap<Long, Long> list, String ip) {
        long ipValue = CommonMethods.ipStringToInt(ip);
        // A wider range may start below a narrower one nested in it, so every range that starts
        // at or below the address is checked.
        for (long endRange : list.headMap(ipValue, true).values()) {
            if (ipValue <= endRange) return true;
        }
        return false;
    }

    public void importRules(String rules) {
        // Exactly five sections are required, in order: proxy IP ranges, direct IP ranges, reject,
        // proxy and direct domains. Rules are added to those already loaded; nothing is cleared,
        // and cached answers stay as they were.
        String[] sections = rules.split("\\*\\*\\*section\\*\\*\\*");
        if (sections.length != 5) {
            throw new IllegalArgumentException("Invalid rule string format");
        }

        for (String ipRule : sections[0].split("\n")) {
            if (!ipRule.trim().isEmpty()) {
                addIPRange(ipListProxy, ipRule.trim());
            }
        }

        for (String ipRule : sections[1].split("\n")) {
            if (!ipRule.trim().isEmpty()) {
                addIPRange(ipListDirect, ipRule.trim());
            }
        }

        for (String domainRule : sections[2].split("\n")) {
            // A line counts only if it begins with "s," or "k," exactly, with no leading
            // whitespace; both prefixes go into the same trie and are matched as substrings.
            if (domainRule.startsWith("s,") || domainRule.startsWith("k,")) {
                domainRejectTrie.insert(domainRule.substring(2).trim());
            }
        }

        for (String domainRule : sections[3].split("\n")) {
            if (domainRule.startsWith("s,") || domainRule.startsWith("k,")) {
                domainProxyTrie.insert(domainRule.substring(2).trim());
            }
        }

        for (String domainRule : sections[4].split("\n")) {
            if (domainRule.startsWith("s,") || domainRule.startsWith("k,")) {
                domainDirectTrie.insert(domainRule.substring(2).trim());
            }
        }

    }

    /**
     * Unlike needProxy, this and the two lookups below need the whole rule text to equal the
     * domain, and they bypass the caches.
     */
    public boolean isDirect(String domain) {
        return domainDirectTrie.match(domain);
    }

    public boolean isProxy(String domain) {
        return domainProxyTrie.match(domain);
    }

    public boolean isReject(String domain) {
        // The suffix keeps reject answers apart from needProxy answers in the shared domain cache;
        // only true is cached, so a domain that is not rejected is searched again on each call.
        final String key = domain + "-rej";
        if (domainCache.get(key) != null) return domainCache.get(key);
        if (domain != null && domainRejectTrie.contains(domain)) {
            return cacheResult(key, true);
        }
        return false;
    }

    public boolean isRejected(String domain) {
        return domainRejectTrie.match(domain);
    }

    public void setALL(boolean all) {
        isALL = all;
    }
}
