/*
 * Presents one Redis hash, named by the key given at construction, as a map from string fields to
 * serialized values of type T. Each operation borrows a ShardedJedis from a pool that is looked up
 * by bean name, runs hash commands against that single key, and gives the connection back in a
 * finally block. The connection goes back normally when the call succeeded and as broken when an
 * exception was caught. Writes (put, remove, incrField) pipeline their hash command together with
 * EXPIRE, so each write restarts the whole hash's lifetime at expireSecond; reads leave the TTL
 * untouched. Failures are logged at info level and turned into false, null, zero or empty results
 * instead of being thrown.
 */
package com.zenmetec.redis.cache.util;

import com.zenmetec.redis.ApplicationContextBeans;
import com.zenmetec.redis.CacheShardedJedisPool;
import com.zenmetec.redis.interfaces.JedisMap;
import com.zenmetec.redis.util.SerializeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPipeline;

/**
 * Map of serialized objects stored in a single Redis hash<br>
 * Writes refresh the expiry of the hash key<br>
 */
public class JedisCacheMap<T> implements JedisMap<T> {

    /**
     * Charset used to encode and decode field names; the hash key itself is encoded with the
     * platform default charset in byteKey.
     */
    private static final String UTF_8 = "UTF-8";

    /**
     * Bean name under which both public constructors look up the shared pool.
     */
    private static final String CACHE_SHARD_JEDIS_POOL_NAME = "cacheShardJedisPool";

    private static final String HESSIAN_KEY = "hessian.";

    private static final Log logger = LogFactory.getLog(JedisCacheMap.class);

    /**
     * With this default, a hash expires 20 minutes after its last write.
     */
    private static final int DEFAULT_EXPIRE_SECONDS = 1200;

    private CacheShardedJedisPool cacheShardJedisPool;

    private String cacheShardJedisPoolName;

    private String key;

    /**
     * Read by every write method and set only by the constructor.
     */
    private int expireSecond = DEFAULT_EXPIRE_SECONDS;

    /**
     * Uses the default 1200-second expiry and the default pool bean.
     */
    public JedisCacheMap(final String key) {
        this(key, DEFAULT_EXPIRE_SECONDS, CACHE_SHARD_JEDIS_POOL_NAME);
    }

    public JedisCacheMap(final String key, final int expireSecond) {
        this(key, expireSecond, CACHE_SHARD_JEDIS_POOL_NAME);
    }


    /**
     * The pool is resolved once here through ApplicationContextBeans, so the bean must be
     * obtainable when any instance is built; setCacheShardJedisPool can replace it later.
     */
    private JedisCacheMap(final String key, final int expireTime, final String poolName) {
        this.key = key;
        this.expireSecond = expireTime;
        this.cacheShardJedisPoolName = poolName;
        CacheShardedJedisPool cacheShardJedisPool = (CacheShardedJedisPool) ApplicationContextBeans.getBean(this.cacheShardJedisPoolName);
        setCacheShardJedisPool(cacheShardJedisPool);
    }

    private String getCompleteKey() {
        String completeKey = key;
        if (completeKey.startsWith(HESSIAN_KEY)) {
            return completeKey;
        }
        return completeKey;
    }

    /**
     * The cast to T is unchecked, so a stored object of another class is not caught here; it fails
     * later where the caller uses it as its concrete type.
     */
    private T unserialize(byte[] value) throws Exception {
        return (T) SerializeUtil.unserialize(value);
    }

    private byte[] serialize(T t) {
        return SerializeUtil.serialize(t);
    }

    /**
     * Recomputed on each call, so every command in a pipeline receives its own byte array for the
     * same key.
     */
    private byte[] byteKey() {
        return getCompleteKey().getBytes();
    }

    /**
     * Public so callers can swap the pool after construction; every later operation uses the new
     * one.
     */
    public void setCacheShardJedisPool(CacheShardedJedisPool cacheShardJedisPool) {
        this.cacheShardJedisPool = cacheShardJedisPool;
    }

    private CacheShardedJedisPool getCacheShardJedisPool() {
        return cacheShardJedisPool;
    }

    @Override
    public boolean put(String field, T t) {
        boolean operation = Boolean.FALSE;
        if (null != t) {
            try {
                // Serialization runs before a connection is borrowed; if it throws, the outer
                // catch logs it and no connection is involved.
                byte[] value = serialize(t);
                ShardedJedis jedis = null;
                boolean isSuccess = Boolean.TRUE;
                try {
                    jedis = getCacheShardJedisPool().getResource();
                    ShardedJedisPipeline pipe = jedis.pipelined();
                    pipe.hset(byteKey(), field.getBytes(UTF_8), value);
                    pipe.expire(byteKey(), this.expireSecond);
                    // Replies arrive in the order the commands were sent, so index 0 is the HSET
                    // count and the EXPIRE reply is ignored.
                    List<Object> resultList = pipe.syncAndReturnAll();
                    if (!resultList.isEmpty()) {
                        operation = Long.valueOf(resultList.get(0).toString()) > 0;
                    }
                } catch (Exception e) {
                    isSuccess = Boolean.FALSE;
                    logger.info(e.getMessage(), e);
                } finally {
                    // A connection whose use raised an exception is handed back through
                    // returnBrokenResource rather than as reusable.
                    if (isSuccess) {
                        getCacheShardJedisPool().returnResource(jedis);
                    } else {
                        getCacheShardJedisPool().returnBrokenResource(jedis);
                    }
                }
            } catch (Exception e) {
                logger.info(e.getMessage(), e);
            }
        }
        return operation;
    }

    @Override
    public T get(String field) {
        ShardedJedis jedis = null;
        boolean isSuccess = Boolean.TRUE;
        try {
            jedis = getCacheShardJedisPool().getResource();
            byte[] value = jedis.hget(byteKey(), field.getBytes(UTF_8));
            if (null != value) {
                return unserialize(value);
            }
        } catch (Exception e) {
            isSuccess = Boolean.FALSE;
            logger.info(e.getMessage(), e);
        } finally {
            if (isSuccess) {
                getCacheShardJedisPool().returnResource(jedis);
            } else {
                getCacheShardJedisPool().returnBrokenResource(jedis);
            }
        }
        return null;
    }

    @Override
    public boolean remove(String field) {
        boolean operation = Boolean.FALSE;
        try {
            ShardedJedis jedis = null;
            boolean isSuccess = Boolean.TRUE;
            try {
                jedis = getCacheShardJedisPool().getResource();
                ShardedJedisPipeline pipe = jedis.pipelined();
                pipe.hdel(byteKey(), field.getBytes(UTF_8));
                pipe.expire(byteKey(), this.expireSecond);
                List<Object> resultList = pipe.syncAndReturnAll();
                if (!resultList.isEmpty()) {
                    operation = Long.valueOf(resultList.get(0).toString()) > 0;
                }
            } catch (Exception e) {
                isSuccess = Boolean.FALSE;
                logger.info(e.getMessage(), e);
            } finally {
                if (isSuccess) {
                    getCacheShardJedisPool().returnResource(jedis);
                } else {
                    getCacheShardJedisPool().returnBrokenResource(jedis);
                }
            }
        } catch (Exception e) {
            logger.info(e.getMessage(), e);
        }
        return operation;
    }

    @Override
    public Set<String> fieldSet() {
        ShardedJedis jedis = null;
        boolean isSuccess = Boolean.TRUE;
        Set<String> fieldSet = new HashSet<String>();
        try {
            jedis = getCacheShardJedisPool().getResource();
            Set<byte[]> fieldSetByte = jedis.hkeys(byteKey());
            if (!fieldSetByte.isEmpty()) {
                for (byte[] temp : fieldSetByte) {
                    String field = new String(temp, UTF_8);
                    fieldSet.add(field);
                }
            }
        } catch (Exception e) {
            isSuccess = Boolean.FALSE;
            logger.info(e.getMessage(), e);
        } finally {
            if (isSuccess) {
                getCacheShardJedisPool().returnResource(jedis);
            } else {
                getCacheShardJedisPool().returnBrokenResource(jedis);
            }
        }
        return fieldSet;
    }

    @Override
    public boolean containsField(String field) {
        ShardedJedis jedis = null;
        boolean isSuccess = Boolean.TRUE;
        boolean operation = Boolean.FALSE;
        try {
            jedis = getCacheShardJedisPool().getResource();
            operation = jedis.hexists(byteKey(), field.getBytes(UTF_8));
        } catch (Exception e) {
            isSuccess = Boolean.FALSE;
            logger.info(e.getMessage(), e);
        } finally {
            if (isSuccess) {
                getCacheShardJedisPool().returnResource(jedis);
            } else {
                getCacheShardJedisPool().returnBrokenResource(jedis);
            }
        }
        return operation;
    }

    @Override
    public boolean containsValue(T t) {
        ShardedJedis jedis = null;
        boolean isSuccess = Boolean.TRUE;
        boolean contains = Boolean.FALSE;
        try {
            jedis = getCacheShardJedisPool().getResource();
            Collection<byte[]> listByte = jedis.hvals(byteKey());
            if (!listByte.isEmpty()) {
                for (byte[] temp : listByte) {
                    T tValue = unserialize(temp);
                    if (tValue.equals(t)) {
                        contains = Boolean.TRUE;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            isSuccess = Boolean.FALSE;
            logger.info(e.getMessage(), e);
        } finally {
            if (isSuccess) {
                getCacheShardJedisPool().returnResource(jedis);
            } else {
                getCacheShardJedisPool().returnBrokenResource(jedis);
            }
        }
        return contains;
    }

    @Override
    public List<T> values() {
        ShardedJedis jedis = null;
        boolean isSuccess = Boolean.TRUE;
        List<T> valueList = new ArrayList<T>();
        try {
            jedis = getCacheShardJedisPool().getResource();
            Collection<byte[]> listByte = jedis.hvals(byteKey());
            if (!listByte.isEmpty()) {
                for (byte[] temp : listByte) {
                    T value = unserialize(temp);
                    valueList.add(value);
                }
            }
        } catch (Exception e) {
            isSuccess = Boolean.FALSE;
            logger.info(e.getMessage(), e);
        } finally {
            if (isSuccess) {
                getCacheShardJedisPool().returnResource(jedis);
            } else {
                getCacheShardJedisPool().returnBrokenResource(jedis);
            }
        }
        return valueList;
    }

    @Override
    public int size() {
        ShardedJedis jedis = null;
        boolean isSuccess = Boolean.TRUE;
        try {
            jedis = getCacheShardJedisPool().getResource();
            Long count = jedis.hlen(byteKey());
            return count.intValue();
        } catch (Exception e) {
            isSuccess = Boolean.FALSE;
            logger.info(e.getMessage(), e);
        } finally {
            if (isSuccess) {
                getCacheShardJedisPool().returnResource(jedis);
            } else {
                getCacheShardJedisPool().returnBrokenResource(jedis);
            }
        }
        return 0;
    }

    @Override
    public int incrField(String field) {
        return incrField(field, 1);
    }

    @Override
    public int incrField(String field, int step) {
        ShardedJedis jedis = null;
        boolean isSuccess = Boolean.TRUE;
        try {
            jedis = getCacheShardJedisPool().getResource();
            ShardedJedisPipeline pipe = jedis.pipelined();
            pipe.hincrBy(byteKey(), field.getBytes(UTF_8), step);
            pipe.expire(byteKey(), this.expireSecond);
            List<Object> resultList = pipe.syncAndReturnAll();
            if (!resultList.isEmpty()) {
                return Integer.valueOf(resultList.get(0).toString());
            }
            return 0;
        } catch (Exception e) {
            isSuccess = Boolean.FALSE;
            logger.info(e.getMessage(), e);
        } finally {
            if (isSuccess) {
                getCacheShardJedisPool().returnResource(jedis);
            } else {
                getCacheShardJedisPool().returnBrokenResource(jedis);
            }
        }
        return 0;
    }

    @Override
    public Map<String, T> keyValues() {
        ShardedJedis jedis = null;
        boolean isSuccess = Boolean.TRUE;
        Map<String, T> keyValues = new HashMap<String, T>();
        try {
            jedis = getCacheShardJedisPool().getResource();
            Map<byte[], byte[]> temp = jedis.hgetAll(byteKey());
            if (!temp.isEmpty()) {
                for (Map.Entry<byte[], byte[]> entry : temp.entrySet()) {
                    byte[] key = entry.getKey();
                    byte[] value = entry.getValue();
                    if (null != value && null != key) {
                        T valueT = unserialize(value);
                        keyValues.put(new String(key, UTF_8), valueT);
                    }
                }
            }
        } catch (Exception e) {
            isSuccess = Boolean.FALSE;
            logger.info(e.getMessage(), e);
        } finally {
            if (isSuccess) {
                getCacheShardJedisPool().returnResource(jedis);
            } else {
                getCacheShardJedisPool().returnBrokenResource(jedis);
            }
        }
        return keyValues;
    }

    /**
     * Deletes the whole hash key, TTL included, and reports what delKey reports.
     */
    @Override
    public boolean clear() {
        return delKey();
    }


    @Override
    public boolean clearFields() {
        return clearAllFields();
    }

    @Override
    public boolean delKey() {
        ShardedJedis jedis = null;
        boolean isSuccess = Boolean.TRUE;
        boolean isDelete = Boolean.FALSE;
        try {
            jedis = getCacheShardJedisPool().getResource();
            Long count = jedis.del(byteKey());
            if (null != count && count.intValue() > 0) {
                isDelete = Boolean.TRUE;
            }
        } catch (Exception e) {
            isSuccess = Boolean.FALSE;
            logger.info(e.getMessage(), e);
        } finally {
            if (isSuccess) {
                getCacheShardJedisPool().returnResource(jedis);
            } else {
                getCacheShardJedisPool().returnBrokenResource(jedis);
            }
        }
        return isDelete;
    }

    /**
     * Unlike delKey, reports success for a missing or empty hash. Otherwise it copies the HKEYS
     * result into an array for the varargs HDEL and returns true when at least one field was
     * removed. Once the last field is gone Redis removes the key, so the end state matches delKey.
     * Fields added between HKEYS and HDEL are not deleted.
     */
    public boolean clearAllFields() {
        ShardedJedis jedis = null;
        boolean isSuccess = Boolean.TRUE;
        boolean isClear = Boolean.FALSE;
        try {
            jedis = getCacheShardJedisPool().getResource();
            Set<byte[]> keySet = jedis.hkeys(byteKey());
            if (!keySet.isEmpty()) {
                // Sized from the set so every field name fits; num fills it in the set's iteration
                // order.
                byte[][] fields = new byte[keySet.size()][];
                int num = 0;
                for (byte[] temp : keySet) {
                    fields[num] = temp;
                    num++;
                }
                Long count = jedis.hdel(byteKey(), fields);
                if (null != count && count.intValue() > 0) {
                    isClear = Boolean.TRUE;
                }
            } else {
                isClear = Boolean.TRUE;
            }
        } catch (Exception e) {
            isSuccess = Boolean.FALSE;
            logger.info(e.getMessage(), e);
        } finally {
            if (isSuccess) {
                getCacheShardJedisPool().returnResource(jedis);
            } else {
                getCacheShardJedisPool().returnBrokenResource(jedis);
            }
        }
        return isClear;
    }

    @Override
    public long ttl() {
        ShardedJedis jedis = null;
        boolean isSuccess = Boolean.TRUE;
        try {
            jedis = getCacheShardJedisPool().getResource();
            return jedis.ttl(byteKey());
        } catch (Exception e) {
            isSuccess = Boolean.FALSE;
            logger.info(e.getMessage(), e);
        } finally {
            if (isSuccess) {
                getCacheShardJedisPool().returnResource(jedis);
            } else {
                getCacheShardJedisPool().returnBrokenResource(jedis);
            }
        }
        return 0;
    }
}
