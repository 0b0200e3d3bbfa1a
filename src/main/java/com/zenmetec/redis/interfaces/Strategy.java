/*
 * Turns a numeric shard value into the key that selects a connection pool.
 */
package com.zenmetec.redis.interfaces;

/**
 * 分库策略：由分库键值得到连接池的key
 */
public interface Strategy {

	String getJedisPoolKey(long fieldNum);
}
