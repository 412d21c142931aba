/*
 * Builds a single shared instance that creates the RuleManager singleton when it is built, then
 * benchmarks rule lookups. testRuleManager first logs a few sample results from RuleManager, then
 * times three loops over fixed domain and IP lists: domain only, IP only, and every domain-IP
 * pair. It repeats the same sample-and-time sequence for RuleManagerWithoutTrie so the two totals
 * can be compared in the log.
 */
package com.calrito.laddervpn.core;

import com.calrito.laddervpn.core.log.PZLogger;
import com.calrito.laddervpn.core.pac.RuleManager;
import com.calrito.laddervpn.core.pac.RuleManagerWithoutTrie;

public final class CoreTest {
    /**
     * Created lazily by getInstance and never reset.
     */
    private static CoreTest instance;

    private CoreTest() {
        // The return value is ignored; the call only makes sure the RuleManager singleton exists
        // once this object does.
        RuleManager.getInstance();
    }

    /**
     * Synchronized so that two threads making the first call at once cannot each build an
     * instance.
     */
    public static synchronized CoreTest getInstance() {
        if (instance == null) {
            instance = new CoreTest();
        }
        return instance;
    }


    /**
     * Every lookup result inside the timed loops is discarded, so only the elapsed time is
     * observed.
     */
    public void testRuleManager(){
        RuleManager ruleManager = RuleManager.getInstance();
        RuleManagerWithoutTrie ruleManagerWithoutTrie = RuleManagerWithoutTrie.getInstance();

        // With 8 domains and 6 IPs this gives 800,000 domain calls, 600,000 IP calls and 100000 ×
        // 8 × 6 = 4,800,000 combined calls for each manager.
        int iterations = 100000;

        // These one-off lookups run before any timing starts, so their cost is not counted in the
        // totals below.
        PZLogger.info("need proxy google: "+ruleManager.needProxy("google",0));
        PZLogger.info("need proxy apple.com: "+ruleManager.needProxy("apple.com",0));
        PZLogger.info("is direct apple.com: "+ruleManager.isDirect("apple.com"));
        PZLogger.info("is reject blogspot.com: "+ruleManager.isRejected("blogspot.com"));
        PZLogger.info("is proxy blogspot.com: "+ruleManager.isProxy("blogspot.com"));
        PZLogger.info("need proxy apple.com: "+ruleManager.needProxy("apple.com","104.20.10.20"));
        PZLogger.info("need proxy google.com: "+ruleManager.needProxy("google.com","103.20.10.20"));



        // 定义测试数据
        String[] domains = {
                "google.com", "youtube.com", "example.com", "facebook.com",
                "yahoo.com", "pinterest.com", "twitter.com", "instagram.com"
        };

        String[] testIps = {
                "192.168.0.1", "10.0.0.1", "8.8.8.8",
                "127.0.0.1", "172.16.0.1", "255.255.255.255"
        };

        // 测试域名匹配
        PZLogger.info("Testing domain matching...");
        long startTime = System.nanoTime();

        for (int i = 0; i < iterations; i++) {
            for (String domain : domains) {
                ruleManager.needProxy(domain,0);
            }
        }

        long endTime = System.nanoTime();
        // Integer division of nanoseconds by 1,000,000 truncates to whole milliseconds, so
        // 2,499,999,999 ns is logged as 2499 ms.
        long duration = (endTime - startTime)/1000000;
        PZLogger.info("Domain matching total time: " + duration + " ms");


        // 测试IP匹配
        PZLogger.info("Testing IP matching...");
        startTime = System.nanoTime();

        for (int i = 0; i < iterations; i++) {
            for (String ip : testIps) {
                // The domain argument is null here, so this loop measures calls that carry only an
                // IP string.
                ruleManager.needProxy(null,ip);
            }
        }

        endTime = System.nanoTime();
        duration = (endTime - startTime)/1000000;
        PZLogger.info("IP matching total time: " + duration + " ms");


        // 综合测试
        PZLogger.info("Testing combined matching...");
        startTime = System.nanoTime();

        for (int i = 0; i < iterations; i++) {
            for (String domain : domains) {
                for (String ip : testIps) {
                    // Every domain is paired with every IP, giving 48 calls per iteration.
                    ruleManager.needProxy(domain,ip);
                }
            }
        }

        endTime = System.nanoTime();
        duration = (endTime - startTime)/1000000;
        PZLogger.info("Combined matching total time: " + duration + " ms");

        // ruleManagerWithoutTrie
        PZLogger.info("need proxy google: "+ruleManagerWithoutTrie.needProxy("google",0L));
        // The second argument here is a long literal, unlike the int literal used with RuleManager
        // above.
        PZLogger.info("need proxy apple.com: "+ruleManagerWithoutTrie.needProxy("apple.com",0L));
        PZLogger.info("is direct apple.com: "+ruleManagerWithoutTrie.isDirect("apple.com"));
        PZLogger.info("is reject blogspot.com: "+ruleManagerWithoutTrie.isRejected("blogspot.com"));
        PZLogger.info("is proxy blogspot.com: "+ruleManagerWithoutTrie.isProxy("blogspot.com"));
        PZLogger.info("need proxy apple.com: "+ruleManagerWithoutTrie.needProxy("apple.com","104.20.10.20"));
        PZLogger.info("need proxy google.com: "+ruleManagerWithoutTrie.needProxy("google.com","103.20.10.20"));



        // 测试域名匹配
        PZLogger.info("TieTesting domain matching...");
        startTime = System.nanoTime();

        for (int i = 0; i < iterations; i++) {
            for (String domain : domains) {
                // The IP argument is null here, so this loop measures calls that carry only a
                // domain.
                ruleManagerWithoutTrie.needProxy(domain,null);
            }
        }

        endTime = System.nanoTime();
        duration = (endTime - startTime)/1000000;
        PZLogger.info("Domain matching total time: " + duration + " ms");


        // 测试IP匹配
        PZLogger.info("TieTesting IP matching...");
        startTime = System.nanoTime();

        for (int i = 0; i < iterations; i++) {
            for (String ip : testIps) {
                ruleManagerWithoutTrie.needProxy(null,ip);
            }
        }

        endTime = System.nanoTime();
        duration = (endTime - startTime)/1000000;
        PZLogger.info("IP matching total time: " + duration + " ms");


        // 综合测试
        PZLogger.info("Testing combined matching...");
        startTime = System.nanoTime();

        // These loops mirror the RuleManager combined run, so the two logged totals are directly
        // comparable.
        for (int i = 0; i < iterations; i++) {
            for (String domain : domains) {
                for (String ip : testIps) {
                    ruleManagerWithoutTrie.needProxy(domain,ip);
                }
            }
        }

        endTime = System.nanoTime();
        duration = (endTime - startTime)/1000000;
        PZLogger.info("Combined matching total time: " + duration + " ms");

    }

}
