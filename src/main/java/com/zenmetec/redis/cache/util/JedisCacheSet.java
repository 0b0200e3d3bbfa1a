/*
 * Keeps a set of serialized objects under one Redis set key, reached through a sharded Jedis pool
 * that the constructor looks up by bean name in the application context. Each operation borrows a
 * connection, serializes the element, runs its command and hands the connection back as healthy or
 * broken, depending on whether an exception was caught. add and remove pipeline their change with
 * an EXPIRE, so every write restarts the key's time to live. contain, size and values only read
 * and leave the TTL alone. Failures and non-Serializable elements give 0, false or an empty set
 * instead of an exception.
 */
package com.zenmetec.redis.cache.util;

import com.zenmetec.redis.ApplicationContextBeans;
import com.zenmetec.redis.CacheShardedJedisPool;
import com.zenmetec.redis.interfaces.JedisSet;
import com.zenmetec.redis.util.SerializeUtil;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPipeline;

/**
 * 基于redis set的缓存集合，元素序列化后存储。
 *
 * @param <T>
 */
public class JedisCacheSet<T> implements JedisSet<T> {

    private final static String CACHE_SHARD_JEDIS_POOL_NAME = "cacheShardJedisPool";
    private final static String HESSIAN_KEY = "hessian.";
    private static final Log logger = LogFactory.getLog(JedisCacheSet.class);
    /**
     * 默认缓存集合失效时间 ， 20分钟
     */
    private final static int DEFAULT_EXPIRE_SECONDS = 1200;
    private String key;

    private CacheShardedJedisPool cacheShardJedisPool;
    private String cacheShardJedisPoolName;
    /**
     * Lifetime in seconds that add and remove reapply to the key; the default 1200 gives 20
     * minutes.
     */
    private int expireTime = DEFAULT_EXPIRE_SECONDS;


    /**
     * 定义私有构造器，防止直接new
     *
     * @param key
     */
    private JedisCacheSet(String key) {
        this(key, DEFAULT_EXPIRE_SECONDS, CACHE_SHARD_JEDIS_POOL_NAME);

    }

    private JedisCacheSet(String key, int expireTime) {
        this(key, expireTime, CACHE_SHARD_JEDIS_POOL_NAME);
    }

    /**
     * The other two constructors delegate here with the default TTL or pool name. The pool is
     * resolved at once, so a missing bean fails while the object is being built, not on first use.
     */
    private JedisCacheSet(String key, int expireTime, String cache_shard_jedis_pool_name) {
        this.key = key;
        this.expireTime = expireTime;
        this.cacheShardJedisPoolName = cache_shard_jedis_pool_name;
        CacheShardedJedisPool cacheShardJedisPool = (CacheShardedJedisPool) ApplicationContextBeans.getBean(cacheShardJedisPoolName);
        setCacheShardJedisPool(cacheShardJedisPool);
    }

    /**
     * Returns this.key whether or not it starts with the prefix, so every command addresses the
     * configured key as given.
     */
    private String getCompleteKey() {
        String key = this.key;
        if (!key.startsWith(HESSIAN_KEY)) {
            //如果不是使用hessian序列化的，key不再添加hessian.固定字符串，直接使用原key
            key = key;
        }
        return key;
    }

    public void setCacheShardJedisPool(CacheShardedJedisPool cacheShardJedisPool) {
        this.cacheShardJedisPool = cacheShardJedisPool;
    }

    private CacheShardedJedisPool getCacheShardJedisPool() {
        return this.cacheShardJedisPool;
    }

    /**
     * @see com.zenmetec.redis.interfaces.JedisSet#add(Object)
     */
    @Override
    public long add(T m) {
        // A null element also fails instanceof, so null returns 0 without borrowing a connection.
        if (!(m instanceof Serializable)) {
            //如果类型不安全 直接返回
            return 0;
        }
        String key = getCompleteKey();
        boolean isSuccess = true;
        ShardedJedis jds = null;
        try {

            jds = getCacheShardJedisPool().getResource();
            //把对象序列化成字节数组
            byte[] serializeValue = SerializeUtil.serialize(m);
            //使用pipelined，添加与设置过期时间一次提交
            ShardedJedisPipeline pipelined = jds.pipelined();
            pipelined.sadd(key.getBytes(), serializeValue);
            // The EXPIRE rides in the same pipeline, so an element that is already present still
            // pushes the expiry back to a full expireTime.
            pipelined.expire(key, expireTime);
            // Replies come back in queue order, so index 0 is the SADD count: 1 when the element
            // was new, 0 when it was already in the set. The EXPIRE reply at index 1 is ignored.
            List<Object> syncAndReturnAll = pipelined.syncAndReturnAll();
            if (!syncAndReturnAll.isEmpty() && null != syncAndReturnAll.get(0)) {
                return Long.valueOf(syncAndReturnAll.get(0).toString());
            }
            return 0L;
        } catch (Exception e) {
            // Marking failure sends the connection to returnBrokenResource in the finally block,
            // so the pool does not reuse a connection that may be in a bad state.
            isSuccess = false;
            logger.error(e.getMessage(), e);
            return 0L;
        } finally {
            if (isSuccess) {
                getCacheShardJedisPool().returnResource(jds);
            } else {
                getCacheShardJedisPool().returnBrokenResource(jds);
            }
        }
    }


    /**
     * @see com.zenmetec.redis.interfaces.JedisSet#contain(Object)
     */
    @Override
    public boolean contain(T m) {
        if (!(m instanceof Serializable)) {
            //如果类型不安全 直接返回
            return false;
        }
        String key = getCompleteKey();
        ShardedJedis jds = null;
        boolean isSuccess = true;
        try {

            jds = getCacheShardJedisPool().getResource();
            byte[] serializeValue = SerializeUtil.serialize(m);
            // Membership compares serialized bytes, so two equal objects match only if they
            // serialize to identical bytes. Unlike add and remove, this does not refresh the TTL.
            return jds.sismember(key.getBytes(), serializeValue);
        } catch (Exception e) {
            isSuccess = false;
            logger.error(e.getMessage(), e);
            return false;
        } finally {
            if (isSuccess) {
                getCacheShardJedisPool().returnResource(jds);
            } else {

                getCacheShardJedisPool().returnBrokenResource(jds);
            }
        }
    }

    /**
     * @see com.zenmetec.redis.interfaces.JedisSet#remove(Object)
     */
    @Override
    public boolean remove(T m) {
        if (!(m instanceof Serializable)) {
            //如果类型不安全 直接返回
            return false;
        }
        String key = getCompleteKey();
        ShardedJedis jds = null;
        boolean isSuccess = true;
        try {
            jds = getCacheShardJedisPool().getResource();
            byte[] serializeValue = SerializeUtil.serialize(m);
            ShardedJedisPipeline pipelined = jds.pipelined();
            pipelined.srem(key.getBytes(), serializeValue);
            // EXPIRE runs even when nothing was removed, so a miss still extends the key's
            // lifetime. If SREM emptied the set, Redis has already deleted the key and there is
            // nothing to expire.
            pipelined.expire(key, expireTime);
            List<Object> syncAndReturnAll = pipelined.syncAndReturnAll();
            if (!syncAndReturnAll.isEmpty() && null != syncAndReturnAll.get(0)) {
                // SREM returns the number removed, so a reply of 1 gives true and 0 gives false.
                return Long.valueOf(syncAndReturnAll.get(0).toString()) > 0;
            } else {
                return false;
            }
        } catch (Exception e) {

            isSuccess = false;
            logger.error(e.getMessage(), e);
            return false;
        } finally {
            if (isSuccess) {
                getCacheShardJedisPool().returnResource(jds);
            } else {
                getCacheShardJedisPool().returnBrokenResource(jds);
            }
        }
    }

    /**
     * 集合的大小
     */
    @Override
    public long size() {
        return scard();
    }

    /**
     * 获取集合的长度
     *
     * @return 集合的长度，异常时返回0
     */
    private long scard() {
        String key = getCompleteKey();
        ShardedJedis jds = null;
        boolean isSuccess = true;
        try {

            jds = getCacheShardJedisPool().getResource();
            // SCARD gives 0 for a missing or expired key, and the catch also gives 0, so callers
            // cannot tell an empty set from a failed call.
            return jds.scard(key.getBytes());
        } catch (Exception e) {
            isSuccess = false;
            logger.error(e.getMessage(), e);

            return 0L;
        } finally {
            if (isSuccess) {
                getCacheShardJedisPool().returnResource(jds);
            } else {
                getCacheShardJedisPool().returnBrokenResource(jds);
            }

        }
    }

    /**
     * 获取集合不重复的项，先获取数组，反序列化数组 返回Set集合
     *
     * @return Set集合，获取超时或异常返回空集合。不会返回null
     */
    @Override
    public Set<T> values() {
        String key = getCompleteKey();
        ShardedJedis jds = null;
        boolean isSuccess = true;
        Set<T> set = new HashSet<T>();
        try {

            jds = getCacheShardJedisPool().getResource();
            // Members are fetched in one call. Elements that deserialize to objects that are equal
            // by equals and hashCode collapse into a single entry of the HashSet.
            Set<byte[]> smembers = jds.smembers(key.getBytes());
            for (byte[] bs : smembers) {
                if (null != bs) {
                    T o = (T) SerializeUtil.unserialize(bs);
                    set.add(o);
                }
            }
        } catch (Exception e) {
            // If deserialization fails partway through, the elements already added stay in the
            // set, so the result can be partial rather than empty.
            isSuccess = false;
            logger.error(e.getMessage(), e);
        } finally {
            if (isSuccess) {
                getCacheShardJedisPool().returnResource(jds);
            } else {
                getCacheShardJedisPool().returnBrokenResource(jds);
            }
        }
        //如果获取异常或超时，都会返回空集合
        return set;
    }
}
