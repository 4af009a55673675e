/*
 * Builds CacheManagers through the factory and checks naming, the default configuration, shutdown,
 * failed configurations and per-cache listener properties. Two nodes of the cluster "shop" come
 * from node(), which gives both the same setup except ports; node 1 runs in this JVM and node 2 in
 * a child JVM started on main. Node 1 keeps putting an entry until node 2 echoes it back, which
 * proves replication both ways. After each test the current factory is destroyed if it built a
 * manager, so the next test can reuse names and ports.
 */
package com.selneren.cache.ehcache.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;

import org.junit.After;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;

/**
 * Jobs 5 to 7. Two nodes of a cluster are two JVMs, on loopback: this one and {@link #main}.
 */
public class CacheManagerFactoryTest {

    private CacheManagerFactory factory = new CacheManagerFactory();

    @After
    public void shutDown() throws Exception {
        // getObject() is null when afterPropertiesSet never ran or failed, as the RMI validation
        // test asserts.
        if (factory.getObject() != null) {
            factory.destroy();
        }
    }

    /** Node 1 or 2 of the cluster "shop", configured for both cluster types. */
    static CacheManagerFactory node(ClusterType clusterType, int node) {
        CacheManagerFactory result = new CacheManagerFactory();
        result.setName("shop");
        result.setConfigurationLocation(new ClassPathResource("example/ehcache.xml"));
        result.setClusterType(clusterType);
        // Both nodes list both RMI addresses; the factory is expected to leave out a node's own
        // one.
        result.setRmiUrls("127.0.0.1:40101, 127.0.0.1:40102");
        // For node 1, "4010" + 1 gives port 40101; node 2 listens on 40102.
        result.setPeerListenerProperties("hostName=127.0.0.1, port=4010" + node + ", socketTimeoutMillis=2000");
        // JGroups: node 1 binds 7811, node 2 binds 7812, and both start discovery from 7811 with
        // port_range=1.
        result.setPeerProviderProperties("connect=TCP(bind_addr=127.0.0.1;bind_port=781" + node
                + ";enable_diagnostics=false):TCPPING(initial_hosts=127.0.0.1[7811];port_range=1;timeout=3000;"
                + "num_initial_members=2):VERIFY_SUSPECT:pbcast.NAKACK(use_mcast_xmit=false):UNICAST:"
                + "pbcast.STABLE:pbcast.GMS(join_timeout=3000)");
        // Synchronous replication that sends the value itself, so a put reaches the other node
        // before it returns.
        result.setListenerProperties("replicateAsynchronously=false, replicateUpdatesViaCopy=true");
        return result;
    }

    /** The second node: answers the first node's entry with an entry of its own. */
    public static void main(String[] args) throws Exception {
        CacheManagerFactory other = node(ClusterType.valueOf(args[0]), 2);
        other.afterPropertiesSet();
        Cache cache = ((CacheManager) other.getObject()).getCache("countries");
        // Waits at most 300 rounds of 100 ms, about 30 seconds, for node 1's entry.
        for (int i = 0; i < 300 && cache.get("from1") == null; i++) {
            Thread.sleep(100);
        }
        // Echoes node 1's value under its own key.
        cache.put(new Element("from2", cache.get("from1").getObjectValue()));
        // the first node ends this JVM once it has the entry
        Thread.sleep(30000);
    }

    private void replicatesBetweenTwoNodes(ClusterType clusterType) throws Exception {
        factory = node(clusterType, 1);
        factory.afterPropertiesSet();
        Cache cache = ((CacheManager) factory.getObject()).getCache("countries");
        // The child JVM runs this class's main on the same classpath with the cluster type name;
        // its output goes to target/node2.log.
        Process other = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Dnet.sf.ehcache.skipUpdateCheck=true",
                "-cp", System.getProperty("java.class.path"), getClass().getName(), clusterType.name())
                .redirectErrorStream(true).redirectOutput(new File("target/node2.log")).start();
        try {
            // Putting again each round resends the entry in case node 2 joined after an earlier
            // put; gives up after about 30 seconds.
            for (int i = 0; i < 300 && cache.get("from2") == null; i++) {
                cache.put(new Element("from1", "hello"));
                Thread.sleep(100);
            }
            // If the wait ran out, get returns null and the test fails on it.
            assertEquals("hello", cache.get("from2").getObjectValue());
        } finally {
            // Ends and awaits the child so its ports are free for the next test.
            other.destroy();
            other.waitFor();
        }
    }

    @Test
    public void buildsANamedManagerFromAResourceOrTheDefaultsAndShutsItDown() throws Exception {
        factory.setName("named");
        factory.setConfigurationLocation(new ClassPathResource("example/ehcache.xml"));
        factory.afterPropertiesSet();
        CacheManager manager = (CacheManager) factory.getObject();
        assertEquals("named", manager.getName());
        assertTrue(manager.cacheExists("countries"));
        factory.destroy();
        assertEquals(Status.STATUS_SHUTDOWN, manager.getStatus());

        factory = new CacheManagerFactory();
        factory.afterPropertiesSet();
        // With no configuration resource the defaults define no "countries" cache.
        assertFalse(((CacheManager) factory.getObject()).cacheExists("countries"));
    }

    @Test
    public void replicatesByRmiToTheOtherNodesOnly() throws Exception {
        replicatesBetweenTwoNodes(ClusterType.RMI);
        String configuration = ((CacheManager) factory.getObject()).getActiveConfigurationText();
        // The active configuration names only node 2's URL, followed by the cache name.
        assertTrue(configuration.contains("peerDiscovery=manual, rmiUrls=//127.0.0.1:40102/countries\""));
    }

    @Test
    public void replicatesByJGroups() throws Exception {
        replicatesBetweenTwoNodes(ClusterType.JGROUPS);
    }

    @Test
    public void clusteringRunsWithTheReplicatorsDefaultsWithoutListenerProperties() throws Exception {
        factory.setConfigurationLocation(new ClassPathResource("example/ehcache.xml"));
        factory.setClusterType(ClusterType.RMI);
        // Ports 40103 and 40104 stay clear of the two-node tests; the listener port 40103 is one
        // of the listed URLs.
        factory.setRmiUrls("127.0.0.1:40103, 127.0.0.1:40104");
        factory.setPeerListenerProperties("hostName=127.0.0.1, port=40103");
        factory.afterPropertiesSet();
        Cache cache = ((CacheManager) factory.getObject()).getCache("countries");
        // No listener properties were set, yet replicators are still attached.
        assertTrue(cache.getCacheEventNotificationService().hasCacheReplicators());
    }

    @Test
    public void rmiNeedsValidListenerPropertiesListedInRmiUrls() throws Exception {
        // The first has no port value; the second uses port 40103, which node 1's list 40101,
        // 40102 lacks. Both must throw IllegalStateException and leave no manager.
        for (String peerListenerProperties : new String[] {"hostName=127.0.0.1, port", "hostName=127.0.0.1, port=40103"}) {
            factory = node(ClusterType.RMI, 1);
            factory.setPeerListenerProperties(peerListenerProperties);
            try {
                factory.afterPropertiesSet();
                fail(peerListenerProperties);
            } catch (IllegalStateException e) {
                assertNull(factory.getObject());
            }
        }
    }

    @Test
    public void listenerPropertiesApplyToEveryCacheOrPerCacheWithDefaultCacheAsFallback() {
        // Text without braces applies to every cache.
        factory.setListenerProperties("replicatePuts=true");
        assertEquals("replicatePuts=true", factory.computeListenerProperties("countries"));

        // "name{...}" sets one cache's properties; defaultCache covers any cache not named.
        factory.setListenerProperties("countries{replicatePuts=true}, defaultCache{replicatePuts=false}");
        assertEquals("replicatePuts=true", factory.computeListenerProperties("countries"));
        assertEquals("replicatePuts=false", factory.computeListenerProperties("user"));

        factory.setListenerProperties("countries{replicatePuts=true}");
        // Without a defaultCache entry an unnamed cache gets null.
        assertNull(factory.computeListenerProperties("user"));
    }
}
