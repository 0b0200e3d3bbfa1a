/*
 * Integration tests for the cached list, hash and set on the Redis server the shared context
 * points at. Each test uses fresh keys from key(), which are deleted after every test. Beyond
 * normal use, the tests fix edge-case behaviour: head insertion, inclusive subList ends, and null
 * values being refused or skipped. They also cover set failing on a missing key or a bad index,
 * incrField on a field written by put, and soft failure when Redis is unreachable.
 */
package com.zenmetec.redis.cache.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenmetec.redis.CacheShardedJedisPool;
import com.zenmetec.redis.RedisTestSupport;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.junit.Test;

import redis.clients.jedis.JedisShardInfo;

/**
 * Runs the cached list, hash and set through the shipped context.
 */
public class CacheCollectionsTest extends RedisTestSupport {

    /**
     * The set comes from the context by bean name with the key as its argument, unlike the list
     * and map, which are constructed directly.
     */
    @SuppressWarnings("unchecked")
    private JedisCacheSet<String> set(String key) {
        return (JedisCacheSet<String>) context.getBean("jedisCacheSet", key);
    }

    @Test
    public void listJob() {
        JedisCacheList<String> list = new JedisCacheList<String>(key("list"), 100);
        assertEquals(1, list.add("a"));
        assertEquals(2, list.add("b"));
        assertTrue(list.ttl() > 0);
        // add pushes at the head, so after a then b, index 0 holds b.
        assertEquals("b", list.get(0));
        assertEquals(Arrays.asList("b", "a"), list.getList());
        assertTrue(list.set(1, "c"));
        // Both ends of subList are inclusive, so (0, 1) returns two elements.
        assertEquals(Arrays.asList("b", "c"), list.subList(0, 1));
        assertTrue(list.contains("c"));
        // remove takes an index: removing 0 drops b and leaves c.
        assertTrue(list.remove(0));
        assertEquals(Collections.singletonList("c"), list.getList());
        list.clear();
        assertEquals(0, list.size());
        // Adding d first gives deleteKey an existing key, so its true result reflects a real
        // deletion.
        list.add("d");
        assertTrue(list.deleteKey());
        assertEquals(0, list.size());
    }

    @Test
    public void hashJob() {
        JedisCacheMap<String> map = new JedisCacheMap<String>(key("map"), 100);
        assertTrue(map.put("f1", "v1"));
        assertTrue(map.put("f2", "v2"));
        assertTrue(map.ttl() > 0);
        assertReadsTwoFields(map);
        assertTrue(map.remove("f2"));
        assertFalse(map.containsField("f2"));
        assertTrue(map.clearFields());
        assertEquals(0, map.size());
        // Each emptying call runs on a non-empty hash, so its true result reflects data actually
        // removed.
        map.put("f3", "v3");
        assertTrue(map.clear());
        map.put("f4", "v4");
        assertTrue(map.delKey());
        assertEquals(0, map.size());
    }

    @Test
    public void counterJob() {
        JedisCacheMap<String> map = new JedisCacheMap<String>(key("counter"));
        // A missing field counts from 0: 0 + 1 = 1, then 1 + 5 = 6.
        assertEquals(1, map.incrField("n"));
        assertEquals(6, map.incrField("n", 5));
    }

    @Test
    public void setJob() {
        JedisCacheSet<String> set = set(key("set"));
        assertEquals(1, set.add("a"));
        // add returns how many members were new, so adding a a second time gives 0.
        assertEquals(0, set.add("a"));
        set.add("b");
        assertTrue(set.contain("a"));
        assertEquals(2, set.size());
        assertTrue(set.remove("a"));
        assertFalse(set.contain("a"));
        assertEquals(Collections.singleton("b"), set.values());
    }

    @Test
    public void nullElementsAreSkippedByAddAll() {
        JedisCacheList<String> list = new JedisCacheList<String>(key("nulls"));
        // The null is skipped and not counted, giving 2; head insertion leaves [y, x].
        assertEquals(2, list.addAll(Arrays.asList("x", null, "y")));
        assertEquals(Arrays.asList("y", "x"), list.getList());
        // clearAndAddAll replaces the whole list and also counts only the non-null elements.
        assertEquals(1, list.clearAndAddAll(Arrays.asList(null, "z")));
        assertEquals(Collections.singletonList("z"), list.getList());
    }

    @Test
    public void setOnMissingKeyOrPastTheEndFails() {
        JedisCacheList<String> list = new JedisCacheList<String>(key("set-index"));
        // set does not create a missing list; it returns false.
        assertFalse(list.set(0, "a"));
        list.add("a");
        // Index 1 is past the end of a one-element list, so set fails and the list stays
        // unchanged.
        assertFalse(list.set(1, "b"));
        assertEquals(Collections.singletonList("a"), list.getList());
    }

    @Test
    public void incrFieldOnAPutFieldGivesZero() {
        JedisCacheMap<String> map = new JedisCacheMap<String>(key("incr-put"));
        map.put("f", "v");
        // A field written by put is not a counter: incrField is expected to return 0 and leave the
        // stored value readable.
        assertEquals(0, map.incrField("f"));
        assertEquals("v", map.get("f"));
    }

    @Test
    public void nullValuesAreRefused() {
        JedisCacheList<String> list = new JedisCacheList<String>(key("null-list"));
        JedisCacheMap<String> map = new JedisCacheMap<String>(key("null-map"));
        JedisCacheSet<String> set = set(key("null-set"));
        assertEquals(0, list.add(null));
        assertFalse(map.put("f", null));
        assertEquals(0, set.add(null));
        assertEquals(0, list.size() + map.size() + set.size());
    }

    @Test
    public void unreachableRedisReportsFailureWithoutThrowing() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port; closing the socket at once leaves nothing listening on
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        CacheShardedJedisPool closed = new CacheShardedJedisPool(new GenericObjectPoolConfig(),
                Collections.singletonList(new JedisShardInfo("localhost", closedPort)));
        JedisCacheList<String> list = new JedisCacheList<String>(key("down-list"));
        JedisCacheMap<String> map = new JedisCacheMap<String>(key("down-map"));
        JedisCacheSet<String> set = set(key("down-set"));
        // Only these three instances get the dead pool, through their setters.
        list.setCacheShardJedisPool(closed);
        map.setCacheShardJedisPool(closed);
        set.setCacheShardJedisPool(closed);

        // Each call must fail softly, returning 0, false, null or an empty collection instead of
        // throwing.
        assertEquals(0, list.add("a"));
        assertNull(list.get(0));
        assertFalse(list.set(0, "a"));
        assertTrue(list.getList().isEmpty());
        assertEquals(0, list.ttl());
        assertFalse(map.put("f", "v"));
        assertNull(map.get("f"));
        assertEquals(0, map.incrField("n"));
        assertTrue(map.keyValues().isEmpty());
        assertFalse(map.delKey());
        assertEquals(0, set.add("a"));
        assertFalse(set.contain("a"));
        assertTrue(set.values().isEmpty());
        closed.close();
    }
}
