/*
 * Integration tests for JedisDBMap, whose hash lands in a database chosen by a shard value. They
 * cover reads, counters, isolation between shards checked through raw clients, and the expiry
 * options.
 */
package com.zenmetec.redis.db.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenmetec.redis.RedisTestSupport;
import com.zenmetec.redis.util.SerializeUtil;

import java.util.Collections;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Runs JedisDBMap through the shipped context; a raw Jedis reads the two databases behind the shards.
 */
public class JedisDBMapTest extends RedisTestSupport {

	@Test
	public void shardedHashJob() {
		String key = key("hash");
		JedisDBMap<String> map = new JedisDBMap<String>(key, 7);
		assertTrue(map.put("f1", "v1"));
		assertTrue(map.put("f2", "v2"));
		assertReadsTwoFields(map);
		// On a new field incrField(n, 3) gives 3, and the one-step overload then makes it 4.
		assertEquals(3, map.incrField("n", 3));
		assertEquals(4, map.incrField("n"));
		assertTrue(map.remove("n"));
		assertFalse(map.containsField("n"));

		JedisDBMap<String> other = new JedisDBMap<String>(key, 8);
		other.put("f1", "eight");
		assertEquals("v1", map.get("f1"));
		assertEquals("eight", other.get("f1"));
		// Shard 7 lives in database 1 and shard 8 in database 0; the stored values are
		// Java-serialized bytes, so the raw reads are passed through unserialize.
		try (Jedis db1 = raw(1); Jedis db0 = raw(0)) {
			assertEquals("v1", SerializeUtil.unserialize(db1.hget(key.getBytes(), "f1".getBytes())));
			assertEquals("eight", SerializeUtil.unserialize(db0.hget(key.getBytes(), "f1".getBytes())));
		}

		assertTrue(map.clearFields());
		assertEquals(0, map.size());
		assertTrue(other.delKey());
		assertEquals(Collections.emptyMap(), other.keyValues());
	}

	@Test
	public void expiryJob() {
		String everyTime = key("every-time");
		// With true, every write resets the time to live, so the put after the raw expire to 10
		// lifts it back above 10.
		JedisDBMap<String> resetting = new JedisDBMap<String>(everyTime, 7, 100, true);
		resetting.put("f", "v");
		try (Jedis db1 = raw(1)) {
			db1.expire(everyTime, 10);
			resetting.put("f", "w");
			assertTrue(resetting.ttl() > 10);

			String once = key("once");
			// With false, only the first write sets the time to live; the later put, incrField and
			// remove leave the shortened 10 in place.
			JedisDBMap<String> setOnce = new JedisDBMap<String>(once, 7, 100, false);
			setOnce.put("f", "v");
			assertTrue(setOnce.ttl() > 10);
			db1.expire(once, 10);
			setOnce.put("f", "w");
			setOnce.incrField("n");
			setOnce.remove("f");
			assertTrue(setOnce.ttl() <= 10);
		}

		JedisDBMap<String> noExpiry = new JedisDBMap<String>(key("none"), 7);
		noExpiry.put("f", "v");
		// Without a time-to-live argument no expiry is set, and Redis reports -1 for such a key.
		assertEquals(-1, noExpiry.ttl());
	}
}
