/*
 * Runs the trie-based RuleManager on a hand-built five-section rule string, logs a few sample
 * decisions, and times repeated needProxy calls over fixed lists of domains and addresses. The
 * sections follow the order importRules expects: proxy ranges, direct ranges, reject, proxy and
 * direct domain rules. Output goes through PZLogger at INFO, so it is printed only if the current
 * level is INFO or DEBUG; the level starts at NONE and this program does not change it.
 */
package com.calrito.laddervpn.core.pac;

import com.calrito.laddervpn.core.log.PZLogger;

public class TestTrie {
    public static void main(String[] args) {
        String rules = "109.239.140.0/24\n" +
                "104.21.25.0/22\n" +
                "104.20.10.0/22\n" +
                "8.8.8.0/24\n" +
                "1.1.1.0/24\n" +
                "23.227.38.0/24\n" +
                "185.199.108.0/24" +
                "\n" +
                "***section***\n" +
                "103.0.0.0/8\n" +
                "47.93.0.0/16\n" +
                "114.114.0.0/16\n" +
                "223.5.5.0/24\n" +
                "112.85.0.0/16\n" +
                "8.218.0.0/16\n" +
                "118.25.0.0/16\n" +
                "119.29.0.0/16\n" +
                "172.0.0.0/8\n" +
                "188.131.0.0/16\n" +
                "47.93.0.0/16\n" +
                "112.85.231.0/24\n" +
                "103.116.44.0/24\n" +
                "***section***\n" +
                "k,torrent\n" +
                "k,magnet\n" +
                "s,51.la\n" +
                "s,minghui.org\n" +
                "s,epochtimes.com\n" +
                "s,soundofhope.org\n" +
                "s,secretchina.com\n" +
                "s,renminbao.com\n" +
                "s,aboluowang.com\n" +
                "s,blogspot.com\n" +
                "***section***\n" +
                "k,wikipedia\n" +
                "k,twitch\n" +
                "k,pinterest\n" +
                "k,tumblr\n" +
                "k,youtube\n" +
                "k,whatsapp\n" +
                "k,naver\n" +
                "k,linkedin\n" +
                "k,v2ex\n" +
                "k,moonvm\n" +
                "k,fbsbx\n" +
                "k,fbaddins\n" +
                "k,fbworkmail\n" +
                "k,oculus\n" +
                "k,steam\n" +
                "k,telegram\n" +
                "k,telesco\n" +
                "k,jtvnw\n" +
                "k,ttvnw\n" +
                "k,tweet\n" +
                "k,twitpic\n" +
                "k,vine\n" +
                "k,yahoo\n" +
                "k,flickr\n" +
                "k,openai\n" +
                "k,tiktok\n" +
                "k,chatgpt\n" +
                "k,apple-relay\n" +
                "k,google\n" +
                "k,github\n" +
                "s,btl.st\n" +
                "s,bit.ly\n" +
                "s,ow.ly\n" +
                "s,rthk.hk\n" +
                "s,ift.tt\n" +
                "s,trib.al\n" +
                "s,nytimes.com\n" +
                "s,nyti.ms\n" +
                "s,bbc.com\n" +
                "s,xvideos.com\n" +
                "s,twitch.tv\n" +
                "s,ttvnw.net\n" +
                "s,jtvnw.net\n" +
                "s,akamaized.net\n" +
                "s,ntdtv.com\n" +
                "s,youmaker.com\n" +
                "s,aboluowang.com\n" +
                "s,voachinese.com\n" +
                "s,facebook.com\n" +
                "s,facebook.com\n" +
                "s,instagram.com\n" +
                "s,twitter.com\n" +
                "s,reddit.com\n" +
                "s,medium.com\n" +
                "s,openai.com\n" +
                "s,cloudflare.com\n" +
                "s,amazon.com\n" +
                "s,linkedin.com\n" +
                "s,netflix.com\n" +
                "s,spotify.com\n" +
                "s,paypal.com\n" +
                "s,dropbox.com\n" +
                "s,goo.gl\n" +
                "s,youtube.com\n" +
                "s,naver.com\n" +
                "s,naver.net\n" +
                "s,mercdn.net\n" +
                "s,notion.so\n" +
                "s,proxy-app.example\n" +
                "s,pstatic.net\n" +
                "s,fb.com\n" +
                "s,fb.me\n" +
                "s,fb.watch\n" +
                "s,m.me\n" +
                "s,yt.be\n" +
                "s,x.com\n" +
                "***section***\n" +
                "s,apple.com\n" +
                "s,ufcfan.org\n" +
                "s,read-books.org";

        // getInstance has already imported the PZKey rules, so this call merges the test rules on
        // top of them.
        RuleManager ruleManager = RuleManager.getInstance();
        // getInstance has already loaded its own rules, so the ranges and domains below only add
        // to that set.
        ruleManager.importRules(rules);

        // 测试特定的域名和IP
        PZLogger.info("need proxy google: " + ruleManager.needProxy("google", 0));
        // The int overload turns the address into text through CommonMethods.ipIntToString; a
        // domain rule that matches decides first and caches the answer under the domain alone.
        PZLogger.info("need proxy apple.com: " + ruleManager.needProxy("apple.com", 0));
        // These three lookups need an exact whole-rule match, so their answers can differ from
        // needProxy, which matches rules as substrings.
        PZLogger.info("is direct apple.com: " + ruleManager.isDirect("apple.com"));
        PZLogger.info("is reject blogspot.com: " + ruleManager.isRejected("blogspot.com"));
        PZLogger.info("is proxy blogspot.com: " + ruleManager.isProxy("blogspot.com"));
        PZLogger.info("need proxy apple.com: " + ruleManager.needProxy("apple.com", "104.20.10.20"));
        PZLogger.info("need proxy google.com: " + ruleManager.needProxy("google.com", "103.20.10.20"));

        // 测试数据
        String[] domains = {"google.com", "youtube.com", "example.com", "facebook.com", "yahoo.com", "pinterest.com", "twitter.com", "instagram.com"};
        String[] ips = {"192.168.0.1", "10.0.0.1", "8.8.8.8", "127.0.0.1", "172.16.0.1", "255.255.255.255"};

        // Each timing loop runs this many rounds over every item: 8 domains, 6 addresses, and 48
        // domain-address pairs in the combined loop.
        int iterations = 1000000;

        // 测试域名匹配
        PZLogger.info("Testing domain matching...");
        long startTime = System.nanoTime();
        // After the first round, any domain that a rule decided is answered from the LRU domain
        // cache, so this mostly times cache hits; a domain matching no rule is searched again each
        // round.
        for (int i = 0; i < iterations; i++) {
            for (String domain : domains) {
                ruleManager.needProxy(domain, 0);
            }
        }
        long endTime = System.nanoTime();
        // Nanoseconds divided by 1_000_000 give whole milliseconds, with any remainder dropped.
        PZLogger.info("Domain matching total time: " + (endTime - startTime) / 1_000_000 + " ms");

        // 测试IP匹配
        PZLogger.info("Testing IP matching...");
        startTime = System.nanoTime();
        for (int i = 0; i < iterations; i++) {
            for (String ip : ips) {
                ruleManager.needProxy(null, ip);
            }
        }
        endTime = System.nanoTime();
        PZLogger.info("IP matching total time: " + (endTime - startTime) / 1_000_000 + " ms");

        // 测试组合匹配
        PZLogger.info("Testing combined matching...");
        startTime = System.nanoTime();
        for (int i = 0; i < iterations; i++) {
            for (String domain : domains) {
                for (String ip : ips) {
                    // A pair whose domain is already cached returns without the address being
                    // looked at, since the domain cache is read first.
                    ruleManager.needProxy(domain, ip);
                }
            }
        }
        endTime = System.nanoTime();
        PZLogger.info("Combined matching total time: " + (endTime - startTime) / 1_000_000 + " ms");

    }
}
