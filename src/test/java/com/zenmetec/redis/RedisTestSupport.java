package com.zenmetec.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenmetec.redis.interfaces.JedisMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Protocol;

/**
 * Loads the shipped context against the Redis server that .ci/run starts, gives each test its own keys and
 * deletes them afterwards from databases 0 and 1.
 */
public abstract class RedisTestSupport {

	protected static ClassPathXmlApplicationContext context;

	private final List<String> keys = new ArrayList<String>();

	@BeforeClass
	public static void loadContext() {
		context = new ClassPathXmlApplicationContext("zenmetec-redis.xml");
	}

	@AfterClass
	public static void closeContext() {
		context.close();
	}

	protected String key(String name) {
		String key = "test." + name + "." + System.nanoTime();
		keys.add(key);
		return key;
	}

	protected static Jedis raw(int database) {
		Jedis jedis = new Jedis(System.getProperty("redis.host", Protocol.DEFAULT_HOST), Integer.getInteger("redis.port", Protocol.DEFAULT_PORT));
		jedis.select(database);
		return jedis;
	}

	/**
	 * Checks the reads of a hash that holds f1=v1 and f2=v2, the same for the cached and the DB map.
	 */
	protected static void assertReadsTwoFields(JedisMap<String> map) {
		assertEquals("v1", map.get("f1"));
		assertEquals(new HashSet<String>(Arrays.asList("f1", "f2")), map.fieldSet());
		assertEquals(new HashSet<String>(Arrays.asList("v1", "v2")), new HashSet<String>(map.values()));
		assertEquals("v2", map.keyValues().get("f2"));
		assertTrue(map.containsField("f2"));
		assertTrue(map.containsValue("v2"));
		assertEquals(2, map.size());
	}

	@After
	public void deleteKeys() {
		for (int database = 0; database < 2; database++) {
			try (Jedis jedis = raw(database)) {
				jedis.del(keys.toArray(new String[0]));
			}
		}
	}
}
