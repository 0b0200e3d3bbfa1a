/*
 * Passes the pool settings and shard list straight to ShardedJedisPool; the subclass adds no
 * behaviour, only a distinct type for the cache pool.
 */
package com.zenmetec.redis;

import java.util.List;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedisPool;

/**
 * 缓存使用的分片连接池
 */
public class CacheShardedJedisPool extends ShardedJedisPool {

	public CacheShardedJedisPool(GenericObjectPoolConfig poolConfig, List<JedisShardInfo> shards) {
		super(poolConfig, shards);
	}
}
