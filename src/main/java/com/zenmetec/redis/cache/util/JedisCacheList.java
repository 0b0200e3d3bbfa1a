/*
 * Keeps a typed list in one Redis list key on a sharded pool, serializing each element with
 * SerializeUtil. The constructor looks up the pool bean by name in ApplicationContextBeans. Each
 * operation borrows a ShardedJedis and runs its commands, often pipelined with EXPIRE so that
 * every write refreshes the key's lifetime. The finally block hands the connection back, marked
 * broken if an exception was thrown. Failures are logged and turned into 0, false, null or an
 * empty list, so callers never see exceptions.
 */
package com.zenmetec.redis.cache.util;

import com.zenmetec.redis.ApplicationContextBeans;
import com.zenmetec.redis.CacheShardedJedisPool;
import com.zenmetec.redis.interfaces.JedisList;
import com.zenmetec.redis.util.SerializeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPipeline;

public class JedisCacheList<T> implements JedisList<T> {

	private static final String CACHE_SHARD_JEDIS_POOL_NAME = "cacheShardJedisPool";
	
	private static final String HESSIAN_KEY = "hessian.";
	
	private static final Log logger = LogFactory.getLog(JedisCacheList.class);
	
	private static final int DEFAULT_EXPIRE_SECONDS=1200;
	
	private CacheShardedJedisPool cacheShardJedisPool;
	
	private String cacheShardJedisPoolName;
	
	private String key;
	
	/**
	 * Seconds of lifetime reapplied after each write; it defaults to 1200.
	 */
	private int expireSecond=DEFAULT_EXPIRE_SECONDS;
	
	public JedisCacheList(String key){
		this(key,DEFAULT_EXPIRE_SECONDS,CACHE_SHARD_JEDIS_POOL_NAME);
	}
	
	public JedisCacheList(String key,int expireTime){
		this(key,expireTime,CACHE_SHARD_JEDIS_POOL_NAME);
		
	}
	
	private JedisCacheList(String key,int expireTime,String cache_shard_jedis_pool_name){
		this.key = key;
		this.expireSecond=expireTime;
		this.cacheShardJedisPoolName=cache_shard_jedis_pool_name;
		// The pool is resolved once, at construction, so the named bean must already be registered
		// when a list is created.
		CacheShardedJedisPool cacheShardJedisPool = (CacheShardedJedisPool) ApplicationContextBeans.getBean(this.cacheShardJedisPoolName);
		this.setCacheShardJedisPool(cacheShardJedisPool);
	}	
	
	/**
	 * 返回完整的key，带 hessian. 前缀的key与其他key一样原样返回
	 */
	private String getCompleteKey(){
		// Both branches return the key unchanged, so byteKey() is just key.getBytes() in the
		// platform default charset.
		if(this.key.startsWith(HESSIAN_KEY)){
			return this.key;
		}
		return this.key;
	}
	private T unserialize(byte[] value)throws Exception{
		return  (T) SerializeUtil.unserialize(value);
	}
	private byte[] serialize(T t){
		return SerializeUtil.serialize(t);
	}
	private byte[] byteKey(){
		return getCompleteKey().getBytes();
	}

	public void setCacheShardJedisPool(CacheShardedJedisPool cacheShardJedisPool) {
		this.cacheShardJedisPool = cacheShardJedisPool;
	}
	private CacheShardedJedisPool getCacheShardJedisPool(){
		return this.cacheShardJedisPool;
	}

	/* (non-Javadoc)
	 * @see com.zenmetec.redis.interfaces.JedisList#add(T)
	 */
	@Override
	public long add(T t) {
		if(null!=t){
			try{
				byte[] b = serialize(t);
                ShardedJedis jedis = null;
                
				boolean isSuccess = true;
				try{
					jedis = getCacheShardJedisPool().getResource();
		            ShardedJedisPipeline shardedJedisPipeline = jedis.pipelined();
		            shardedJedisPipeline.lpush(byteKey(), b);
		            shardedJedisPipeline.expire(byteKey(), this.expireSecond);
					// Replies come back in queue order: index 0 is the LPUSH reply (the new list
					// length), and index 1 is the EXPIRE reply.
					List<Object> result = shardedJedisPipeline.syncAndReturnAll();
					if(result.isEmpty())
						return 0;
					// LPUSH inserts at the head, so the newest element is at index 0. Adding to a
					// 3-element list returns 4, which is the length, not a count of one.
					return Long.valueOf(result.get(0).toString());
                } catch (Exception ex) {
                	isSuccess = false;
                    logger.error(ex.getMessage(), ex);
                }finally{
                    if (isSuccess) {
                        getCacheShardJedisPool().returnResource(jedis);
                    } else {
                        getCacheShardJedisPool().returnBrokenResource(jedis);
                    }
                }
			}catch(Exception e){
				logger.error(e.getMessage(),e);
			}
		}
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.zenmetec.redis.interfaces.JedisList#remove(int)
	 */
	@Override
	public boolean remove(int index) {
        ShardedJedis jedis = null;
		boolean isSuccess = true;
		try{
			jedis = getCacheShardJedisPool().getResource();
			// The element is read first because LREM matches by value. A negative index counts
			// from the tail, as in LINDEX.
			byte[] value = jedis.lindex(byteKey(), index);
			// An out-of-range index returns false without writing, so the lifetime is not
			// refreshed.
			if(value==null)
				return false;
            ShardedJedisPipeline shardedJedisPipeline = jedis.pipelined();
            // A count of 1 removes the first matching bytes from the head. If an earlier element
            // serializes identically, that element is removed instead of the one at index.
            shardedJedisPipeline.lrem(byteKey(), 1, value);
            shardedJedisPipeline.expire(byteKey(), this.expireSecond);
			List<Object> result = shardedJedisPipeline.syncAndReturnAll();
			if(result.isEmpty())
				return false;
			return Long.valueOf(result.get(0).toString())>0;
        } catch (Exception ex) {
        	isSuccess = false;
            logger.error(ex.getMessage(), ex);
        }finally{
            if (isSuccess) {
                getCacheShardJedisPool().returnResource(jedis);
            } else {
                getCacheShardJedisPool().returnBrokenResource(jedis);
            }
        }
		return false;
	}
	
	
	/**
	 * Matches on serialized bytes rather than equals(): it removes the first element whose
	 * encoding equals that of t.
	 */
	private boolean remove(T t) {
		if(null!=t){
			byte[] b = serialize(t);
            ShardedJedis jedis = null;
            
			boolean isSuccess = true;
			try{
				jedis = getCacheShardJedisPool().getResource();
	            ShardedJedisPipeline shardedJedisPipeline = jedis.pipelined();
	            shardedJedisPipeline.lrem(byteKey(), 1, b);
	            shardedJedisPipeline.expire(byteKey(), this.expireSecond);
				List<Object> result = shardedJedisPipeline.syncAndReturnAll();
				if(result.isEmpty())
					return false;
				return Long.valueOf(result.get(0).toString())>0;
            } catch (Exception ex) {
            	isSuccess = false;
                logger.error(ex.getMessage(), ex);
            }finally{
                if (isSuccess) {
                    getCacheShardJedisPool().returnResource(jedis);
                } else {
                    getCacheShardJedisPool().returnBrokenResource(jedis);
                }
            }
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.zenmetec.redis.interfaces.JedisList#get(int)
	 */
	@Override
	public T get(int index) {
        ShardedJedis jedis = null;
		boolean isSuccess = true;
		try{
			jedis = getCacheShardJedisPool().getResource();
			byte[] b = jedis.lindex(byteKey(), index);
			if(b==null)
				return null;
			return unserialize(b);
        } catch (Exception ex) {
        	isSuccess = false;
            // This failure is logged at info level, unlike the other operations, which log at
            // error level.
            logger.info(ex.getMessage(),ex);
        }finally{
            if (isSuccess) {
                getCacheShardJedisPool().returnResource(jedis);
            } else {
                getCacheShardJedisPool().returnBrokenResource(jedis);
            }
        }
		return null;	
	}

	/* (non-Javadoc)
	 * @see com.zenmetec.redis.interfaces.JedisList#set(int, T)
	 */
	@Override
	public boolean set(int index, T t) {
		// Negative indexes are rejected here, although get and remove(int) accept them.
		if(index>=0 && null!=t){
            ShardedJedis jedis = null;
            
			boolean isSuccess = true;
			try{
				jedis = getCacheShardJedisPool().getResource();
				long length = jedis.llen(byteKey());
				// A missing or empty key returns false before LSET is sent.
				if(length<=0)
					return false;
				 ShardedJedisPipeline shardedJedisPipeline = jedis.pipelined();
		            shardedJedisPipeline.lset(byteKey(), index, serialize(t));
		            shardedJedisPipeline.expire(byteKey(), this.expireSecond);
					List<Object> result = shardedJedisPipeline.syncAndReturnAll();
					// A successful LSET replies with the status "OK", which is compared
					// case-insensitively.
					if(!result.isEmpty()&&"ok".equalsIgnoreCase(result.get(0).toString())){
						return true;
					}
				
				}catch (Exception e) {
				isSuccess = false;
	            logger.error(e.getMessage(), e);
				
			}finally{
				if (isSuccess) {
					getCacheShardJedisPool().returnResource(jedis);
				} else {
					getCacheShardJedisPool().returnBrokenResource(jedis);
				}
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.zenmetec.redis.interfaces.JedisList#contains(T, java.util.List)
	 */
	@Override
	public boolean contains(T t, List<T> list) {
		// Checks only the given list with equals() and makes no Redis call.
		if(!list.isEmpty()){
			return list.contains(t);
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.zenmetec.redis.interfaces.JedisList#contains(T)
	 */
	@Override
	public boolean contains(T t) {
		// Fetches and deserializes the whole list, so the cost grows with list length.
		List<T> list = getList();
		if(!list.isEmpty()){
			return list.contains(t);
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.zenmetec.redis.interfaces.JedisList#getList()
	 */
	@Override
	public List<T> getList() {
		// In LRANGE, 0 to -1 covers the whole list.
		return subList(0, -1);
	}
	
	/* (non-Javadoc)
	 * @see com.zenmetec.redis.interfaces.JedisList#subList(int, int)
	 */
	@Override
	public List<T> subList(int start, int end) {
        ShardedJedis jedis = null;
		boolean isSuccess = true;
		try{
			jedis = getCacheShardJedisPool().getResource();
			// The end index is inclusive and negative values count from the tail, so subList(0, 9)
			// returns at most 10 elements.
			List<byte[]> list = jedis.lrange(byteKey(), start, end);
			return getDeserializableList(list);
        } catch (Exception ex) {
        	isSuccess = false;
        	logger.error(ex.getMessage(), ex);
        }finally{
            if (isSuccess) {
                getCacheShardJedisPool().returnResource(jedis);
            } else {
                getCacheShardJedisPool().returnBrokenResource(jedis);
            }
        }
		return new ArrayList<T>();
	}
	
	/* (non-Javadoc)
	 * @see com.zenmetec.redis.interfaces.JedisList#addAll(java.util.List)
	 */
	@Override
	public int addAll(List<T> list) {
		if(null!=list &&!list.isEmpty()){
	        // The array is sized for every entry, but nulls are skipped, so num counts only the
	        // filled slots and copyOf trims the rest. For example, [a, null, b] gives num 2 and
	        // pushes [a, b].
	        byte[][] items = new byte[list.size()][];
	        int num = 0;
	    	for (T t : list) {
	    		if(t!= null){
			        items[num] = serialize(t);
			        num++;
	    		}
			}
	    	
	        ShardedJedis jedis = null;
	        
			boolean isSuccess = true;
			try{
				jedis = getCacheShardJedisPool().getResource();
				ShardedJedisPipeline shardedJedisPipeline = jedis.pipelined();
				// A multi-value LPUSH inserts each value at the head in turn, so the last list
				// element ends up first: pushing [a, b] yields b, a, followed by the old contents.
				shardedJedisPipeline.lpush(byteKey(), Arrays.copyOf(items, num));
				shardedJedisPipeline.expire(byteKey(), this.expireSecond);
				List<Object> result = shardedJedisPipeline.syncAndReturnAll();
				if(result.isEmpty())
					return 0;
				// Returns the list's new total length, not the number of elements added.
				return Integer.valueOf(result.get(0).toString());
	        } catch (Exception ex) {
	        	isSuccess = false;
	        	logger.error(ex.getMessage(), ex);
	        }finally{
	            if (isSuccess) {
	                getCacheShardJedisPool().returnResource(jedis);
	            } else {
	                getCacheShardJedisPool().returnBrokenResource(jedis);
	            }
	        }
		}
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.zenmetec.redis.interfaces.JedisList#clearAndAddAll(java.util.List)
	 */
	@Override
	public int clearAndAddAll(List<T> list) {
		if(null!=list &&!list.isEmpty()){
			byte[][] items = new byte[list.size()][];
			int total = 0;
	    	int num = 0;
	    	for (T t : list) {
	    		if(t!= null){
			        items[num] = serialize(t);
			        num++;
	    		}
			}
	    	
			ShardedJedis jedis = null;
			
	        boolean isSuccess = true;
	        try {
	        	jedis = getCacheShardJedisPool().getResource();
				ShardedJedisPipeline pipeline = jedis.pipelined();
				byte[] key = byteKey();
                // LTRIM 0 0 keeps only the head element and LPOP removes it, which empties the
                // key. All of this is in the same pipeline as the push.
                pipeline.ltrim(key, 0, 0);
                pipeline.lpop(key);
                pipeline.lpush(key, Arrays.copyOf(items, num));
                pipeline.expire(key, this.expireSecond);
                List<Object> result =  pipeline.syncAndReturnAll();
                
                if (null != result) {
                	// Index 2 is the LPUSH reply. Since the key was emptied first, it equals num.
                	// For example, a 5-element list refilled with 3 items goes 5 to 1 to 0 to 3.
                	total = result.get(2) == null ? 0 : Integer.valueOf(result.get(2).toString());
                }
	        } catch (Exception ex) {
	            isSuccess = false;
	            // Only the message is logged here, without the stack trace.
	            logger.error(ex.getMessage());
	        } finally {
	            if (isSuccess) {
	                getCacheShardJedisPool().returnResource(jedis);
	            } else {
	                getCacheShardJedisPool().returnBrokenResource(jedis);
	            }
	        }
	        return total;
		}
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see com.zenmetec.redis.interfaces.JedisList#size()
	 */
	@Override
	public int size() {
		ShardedJedis jedis = null;
		boolean isSuccess = true;
		try{
		     jedis = getCacheShardJedisPool().getResource();
			return jedis.llen(byteKey()).intValue();
		} catch (Exception ex) {
        	isSuccess = false;
            logger.error(ex.getMessage(), ex);
        }finally{
            if (isSuccess) {
                getCacheShardJedisPool().returnResource(jedis);
            } else {
                getCacheShardJedisPool().returnBrokenResource(jedis);
            }
        }
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.zenmetec.redis.interfaces.JedisList#clear()
	 */
	@Override
	public void clear() {
		ShardedJedis jedis = null;
		boolean isSuccess = true;
		try {
			jedis = getCacheShardJedisPool().getResource();
			ShardedJedisPipeline pipeline = jedis.pipelined();
			byte[] key = byteKey();
			// The same trim-then-pop sequence empties the list. No EXPIRE is queued.
			pipeline.ltrim(key, 0, 0);
			pipeline.lpop(key);
			pipeline.syncAndReturnAll();
		} catch (Exception ex) {
			isSuccess = false;
			logger.error(ex.getMessage(), ex);
		} finally {
			if (isSuccess) {
				getCacheShardJedisPool().returnResource(jedis);
			} else {
				getCacheShardJedisPool().returnBrokenResource(jedis);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zenmetec.redis.interfaces.JedisList#deleteKey()
	 */
	@Override
	public boolean deleteKey() {
		ShardedJedis jedis = null;
		boolean isSuccess = true;
		try {
			jedis = getCacheShardJedisPool().getResource();
			ShardedJedisPipeline pipeline = jedis.pipelined();
			// The DEL reply is the number of keys removed, so true means the key existed.
			pipeline.del(byteKey());
            // The EXPIRE follows the DEL in the same pipeline, so it targets a key that no longer
            // exists.
            pipeline.expire(byteKey(), this.expireSecond);
			List<Object> result =  pipeline.syncAndReturnAll();
			if(result.isEmpty())
				return false;
			return Long.valueOf(result.get(0).toString())>0;
		} catch (Exception ex) {
			isSuccess = false;
			logger.error(ex.getMessage(), ex);
		} finally {
			if (isSuccess) {
				getCacheShardJedisPool().returnResource(jedis);
			} else {
				getCacheShardJedisPool().returnBrokenResource(jedis);
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.zenmetec.redis.interfaces.JedisList#ttl()
	 */
	@Override
	public long ttl() {
		ShardedJedis jedis = null;
		boolean isSuccess = true;
		try {
			jedis = getCacheShardJedisPool().getResource();
			// The value is passed through from Redis, where negative values mean the key is
			// missing or has no expiry. An error returns 0.
			return jedis.ttl(byteKey());
		} catch (Exception ex) {
			isSuccess = false;
			logger.error(ex.getMessage(), ex);
		} finally {
			if (isSuccess) {
				getCacheShardJedisPool().returnResource(jedis);
			} else {
				getCacheShardJedisPool().returnBrokenResource(jedis);
			}
		}
		return 0;
	}
	
	private List<T> getDeserializableList(List<byte[]> datas){
		if(null!=datas&&!datas.isEmpty()){
			List<T> trs = new ArrayList<T>();
			for (byte[] ds : datas) {
				try {
					// Null entries are skipped, and entries that fail to deserialize are logged
					// and dropped, so the result can be shorter than the requested range.
					if(null!=ds){
						T t = (T) SerializeUtil.unserialize(ds);
						trs.add(t);
					}
				} catch (Exception e) {
					logger.error(e.getMessage(),e);
				}
				
			}
			return trs;
		}
		return new ArrayList<T>();
	}
}
