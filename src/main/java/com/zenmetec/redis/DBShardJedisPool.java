/*
 * Picks one JedisPool per shard value: the Strategy turns the value into a string key, which is
 * looked up in the injected pool map.
 */
package com.zenmetec.redis;

import com.zenmetec.redis.interfaces.Strategy;

import java.util.Map;

import redis.clients.jedis.JedisPool;

/**
 * db分库的连接池：每个分库一个JedisPool，按Strategy由分库键值选出
 */
public class DBShardJedisPool {

	private Map<String, JedisPool> jedisPoolMap;

	private Strategy strategy;

	private int fieldValue;

	public void setJedisPoolMap(Map<String, JedisPool> jedisPoolMap) {
		this.jedisPoolMap = jedisPoolMap;
	}

	public void setStrategy(Strategy strategy) {
		this.strategy = strategy;
	}

	public void setFieldValue(int fieldValue) {
		this.fieldValue = fieldValue;
	}

	/**
	 * Both setters must have been called first; a key that the map lacks returns null.
	 */
	public JedisPool getJedisPool(int value) {
		return jedisPoolMap.get(strategy.getJedisPoolKey(value));
	}
}
