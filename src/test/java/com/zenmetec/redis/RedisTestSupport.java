package com.zenmetec.redis;

import java.util.ArrayList;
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

	@After
	public void deleteKeys() {
		for (int database = 0; database < 2; database++) {
			try (Jedis jedis = raw(database)) {
				jedis.del(keys.toArray(new String[0]));
			}
		}
	}
}
