/*
 * Stores objects in one Redis hash, whose key is fixed when the object is built and whose fields
 * are named by strings, with an optional expiry on the whole hash. Constructors look up a
 * DBShardJedisPool bean by name and pass it the shard value; the first call that needs a
 * connection then gets a JedisPool for that shard value and keeps it. Each operation borrows a
 * Jedis connection, runs one or more hash commands, and gives the connection back in a finally
 * block, as broken if anything threw. Values are turned into bytes by SerializeUtil; field names
 * are turned into bytes as UTF-8. Writes go through a MULTI transaction that may also queue EXPIRE
 * on the key.
 */
package com.zenmetec.redis.db.util;

import com.zenmetec.redis.ApplicationContextBeans;
import com.zenmetec.redis.DBShardJedisPool;
import com.zenmetec.redis.interfaces.JedisMap;
import com.zenmetec.redis.util.SerializeUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Transaction;

/**
 * 可过期的key的散列
 *
 * @param <T>
 */
public class JedisDBMap<T> implements JedisMap<T>{

	private static final String UTF_8 = "UTF-8";
	private Log log = LogFactory.getLog(JedisDBMap.class) ;
	private static final String DB_JEDIS_POOL_NAME = "dbMasterShardJedisPool" ;
	private byte[] key ;//redis-key
	private DBShardJedisPool dbJedisPool ;//db所在的连接池
	/**
	 * Connection pool for this instance's shard value, filled on first use by getDbJedisPool and
	 * reused by every later call.
	 */
	private JedisPool jedisPool ;
	private int shardfieldValue ;//分库键值
	private Integer expireSeconds ;//过期时间
	
	//每次写数据时是否重置过期，默认是需要重置的，而且该参数只针对于hash(散列)类型。false:不需要重置过期时间
	private boolean everyTimeExpire = true;
	
	//过期时间是否被设置过
	private boolean hasSetTimeExpire = false;
	
	/**
	 * 获取分库键值
	 * 
	 * @return
	 */
	private int getShardfieldValue() {
		return shardfieldValue;
	}
	
	private void setShardfieldValue(int shardfieldValue) {
		this.shardfieldValue = shardfieldValue;
	}
	
	/**
	 * 设置db所在的连接池
	 * 
	 * @param dbJedisPool
	 */
	private void setDbJedisPool(DBShardJedisPool dbJedisPool){
		this.dbJedisPool = dbJedisPool ;
	}
	
	/**
	 * 获取db所在的连接池
	 * 
	 * @return
	 */
	private JedisPool getDbJedisPool(){
		// The shard lookup happens only once per instance, so changing shardfieldValue after the
		// first operation would not change the pool in use.
		if(null == jedisPool){
			jedisPool = dbJedisPool.getJedisPool(getShardfieldValue()) ;
			return jedisPool ;
		}
		return jedisPool ;
	}
	
	/**
	 * 将字符串转换成byte[]
	 * 
	 * @param str			字符串
	 * @return
	 */
	private static byte[] strToBytes(String str) {
		// UTF-8 is a charset every Java platform must support, so the null return is only reached
		// if the platform lacks it.
		try {
			return str.getBytes(UTF_8);
		} catch (UnsupportedEncodingException e) {
			return null ;
		}
	}
	
	/**
	 * 构造函数，输入key以及分库键值
	 * 
	 * @param key				redis-key
	 * @param shardfieldValue 	分库键值
	 */
	public JedisDBMap(String key, int shardfieldValue){
		this(key, shardfieldValue, DB_JEDIS_POOL_NAME) ;
	}
	
	/**
	 * 构造函数，输入key、分库键值以及过期时间
	 * 
	 * @param key 				redis-key
	 * @param shardfieldValue	分库键值
	 * @param expireSeconds		过期时间					
	 */
	public JedisDBMap(String key, int shardfieldValue, Integer expireSeconds){
		this(key, shardfieldValue, DB_JEDIS_POOL_NAME, expireSeconds) ;
	}
	
	/**
	 * 构造函数，输入key、分库键值以及db所在的连接池名
	 * 
	 * @param key						redis-key
	 * @param shardfieldValue			分库键值
	 * @param db_jedis_pool_name		db所在的连接池名
	 */
	private JedisDBMap(String key, int shardfieldValue, String db_jedis_pool_name){
		this(key, shardfieldValue, db_jedis_pool_name, null);
	}

	/**
	 * 构造函数，输入key、分库键值以及过期时间，以及定义过期时间是否每次都需要重置
	 * @param key
	 * @param shardfieldValue
	 * @param expireSeconds
	 * @param everyTimeSetExpire
	 */
	public JedisDBMap(String key,int shardfieldValue,Integer expireSeconds,boolean everyTimeSetExpire){
		this(key, shardfieldValue, DB_JEDIS_POOL_NAME, expireSeconds,everyTimeSetExpire) ;
	}

	/**
	 * 构造函数，输入key、分库键值、db所在的连接池名以及过期时间
	 * 
	 * @param key 						redis-key
	 * @param shardfieldValue			分库键值
	 * @param db_jedis_pool_name		db所在的连接池名
	 * @param expireSeconds				过期时间
	 */
	private JedisDBMap(String key, int shardfieldValue, String db_jedis_pool_name, Integer expireSeconds){
		//默认是每次都需要重置的
		this(key, shardfieldValue, db_jedis_pool_name, expireSeconds,true);
	}

	/**
	 * 构造函数，输入key、分库键值、db所在的连接池名以及过期时间,以及定义每次过期时间刷新的配置
	 * @param key
	 * @param shardfieldValue
	 * @param db_jedis_pool_name
	 * @param expireSeconds
	 * @param everyTimeExpire
	 */
	private JedisDBMap(String key, int shardfieldValue, String db_jedis_pool_name, Integer expireSeconds, boolean everyTimeExpire){
		// All public constructors end here. The pool bean is named dbMasterShardJedisPool unless
		// one of the private constructors passes another name.
		this.key = strToBytes(key) ;
		DBShardJedisPool dbJedisPool = (DBShardJedisPool)ApplicationContextBeans.getBean(db_jedis_pool_name) ;
		setDbJedisPool(dbJedisPool) ;
		setShardfieldValue(shardfieldValue) ;
		// Passes the shard value on to the shared pool bean as well as keeping it in this
		// instance.
		setFieldValue(shardfieldValue) ;
		this.everyTimeExpire = everyTimeExpire;
		// A null, zero or negative expiry leaves expireSeconds null, so execWithExpire never
		// queues EXPIRE and the hash keeps no TTL from this class.
		if(null != expireSeconds && expireSeconds > 0){
			this.expireSeconds = expireSeconds ;
		}
	}
	
	/**
	 * 设置分库键值
	 * 
	 * @param shardfieldValue 分库键值
	 */
	private void setFieldValue(int shardfieldValue){
		dbJedisPool.setFieldValue(shardfieldValue);
	}
	
	/**
	 * 提交事务，需要时先加入过期设置：everyTimeExpire为true时每次写都重置过期时间，
	 * 为false时只由本实例第一次写设置，之后的写不再重置
	 * 
	 * @param trans
	 * @return 事务的执行结果
	 */
	private List<Object> execWithExpire(Transaction trans){
		// Example: expireSeconds 60 and everyTimeExpire false. The first write finds
		// hasSetTimeExpire false, so EXPIRE 60 is queued. Later writes find it true and queue only
		// their own hash command. With everyTimeExpire true, every write queues EXPIRE 60 again.
		boolean setExpire = null != expireSeconds && expireSeconds > 0 && (everyTimeExpire || !hasSetTimeExpire) ;
		if(setExpire){
			trans.expire(key, expireSeconds) ;
		}
		List<Object> result = trans.exec() ;
		// The flag changes only after exec returns. If exec throws, it stays false and the next
		// write queues EXPIRE again.
		hasSetTimeExpire = hasSetTimeExpire || setExpire ;
		return result ;
	}
	
	@Override
	public boolean put(String field, T t) {
		// A null value is never written and the method returns false without borrowing a
		// connection.
		boolean operation = false ;
		if(null != t){
			try {
				byte[] b = serialize(t) ;
				Jedis jedis = null ;
				boolean isSuccess = true ;
				try {
					jedis = getDbJedisPool().getResource() ;
					Transaction trans = jedis.multi() ;
					trans.hset(key, strToBytes(field), b) ;
					// HSET and EXPIRE are queued in one MULTI, so the write and the TTL refresh
					// are committed together. With everyTimeExpire false, only the first write of
					// this instance sets the expiry.
					execWithExpire(trans) ;
					operation = true ;
				} catch (Exception ex) {
					isSuccess = false ;
					log.info(ex.getMessage(), ex) ;
				} finally{
					// A failed transaction sends the connection back through returnBrokenResource,
					// so it goes back to the pool by a different call than a connection that
					// worked.
					if(isSuccess){
						getDbJedisPool().returnResource(jedis);
					} else{
						getDbJedisPool().returnBrokenResource(jedis) ;
					}
				}
			} catch (Exception e) {
				log.info(e.getMessage(), e) ;
			}
		}
		return operation ;
	}

	@Override
	public boolean remove(String field) {
		Jedis jedis = null ;
		boolean isSuccess = true ;
		try {
			jedis = getDbJedisPool().getResource() ;
			Transaction trans = jedis.multi() ;
			trans.hdel(key, strToBytes(field));
			// Deleting a field also counts as a write for expiry, so removing a field can reset
			// the TTL of the hash.
			execWithExpire(trans) ;
			return true ;
		} catch (Exception ex) {
			isSuccess = false ;
			log.info(ex.getMessage(), ex) ;
			return false ;
		} finally{
			if(isSuccess){
				getDbJedisPool().returnResource(jedis);
			} else{
				getDbJedisPool().returnBrokenResource(jedis) ;
			}
		}
	}

	@Override
	public T get(String field) {
		Jedis jedis = null ;
		boolean isSuccess = true ;
		try {
			jedis = getDbJedisPool().getResource() ;
			// HGET gives null both when the field is absent and when the whole key has expired, so
			// both cases return null without deserializing.
			byte[] value = jedis.hget(key, strToBytes(field)) ;
			if(null != value){
				return unserialize(value) ;
			} else{
				return null ;
			}
		} catch (Exception ex) {
			isSuccess = false ;
			log.info(ex.getMessage(), ex) ;
			return null ;
		} finally{
			if(isSuccess){
				getDbJedisPool().returnResource(jedis);
			} else{
				getDbJedisPool().returnBrokenResource(jedis) ;
			}
		}
	}

	@Override
	public Set<String> fieldSet() {
		Jedis jedis = null ;
		boolean isSuccess = true ;
		Set<String> fieldSet = new HashSet<String>() ;
		try {
			jedis = getDbJedisPool().getResource() ;
			// Field names are decoded as UTF-8, the same charset strToBytes uses to encode them,
			// so names read here match the strings given to put.
			Set<byte[]> keys = jedis.hkeys(key) ;
			if(!keys.isEmpty()){
				for(byte[] bs : keys){
					String str = new String(bs, UTF_8) ;
					fieldSet.add(str) ;
				}
			}
		} catch (Exception ex) {
			isSuccess = false ;
			log.info(ex.getMessage(), ex) ;
		} finally{
			if(isSuccess){
				getDbJedisPool().returnResource(jedis);
			} else{
				getDbJedisPool().returnBrokenResource(jedis) ;
			}
		}
		return fieldSet ;
	}

	@Override
	public boolean containsField(String field) {
		Jedis jedis = null ;
		boolean isSuccess = true ;
		boolean operation = false ;
		try {
			jedis = getDbJedisPool().getResource() ;
			// On any failure the method returns false, the same answer as for a field that does
			// not exist.
			operation = jedis.hexists(key, strToBytes(field)) ;
		} catch (Exception ex) {
			isSuccess = false ;
			log.info(ex.getMessage(), ex) ;
		} finally{
			if(isSuccess){
				getDbJedisPool().returnResource(jedis);
			} else{
				getDbJedisPool().returnBrokenResource(jedis) ;
			}
		}
		return operation ;
	}

	@Override
	public boolean containsValue(T t) {
		Jedis jedis = null ;
		boolean isSuccess = true ;
		boolean contains = false ;
		try {
			jedis = getDbJedisPool().getResource() ;
			List<byte[]> values = jedis.hvals(key) ;
			if(!values.isEmpty()){
				for(byte[] bs : values){
					// Every value of the hash is fetched and deserialized in turn, and the loop
					// stops at the first one equal to t.
					if(unserialize(bs).equals(t)){
						contains = true ;
						break ;
					}
				}
			}
		} catch (Exception ex) {
			isSuccess = false ;
			log.info(ex.getMessage(), ex) ;
		} finally{
			if(isSuccess){
				getDbJedisPool().returnResource(jedis);
			} else{
				getDbJedisPool().returnBrokenResource(jedis) ;
			}
		}
		return contains ;
	}

	@Override
	public List<T> values() {
		Jedis jedis = null ;
		boolean isSuccess = true ;
		List<T> valueList = new ArrayList<T>() ;
		try {
			jedis = getDbJedisPool().getResource() ;
			List<byte[]> values = jedis.hvals(key) ;
			if(!values.isEmpty()){
				for(byte[] bs : values){
					T item = unserialize(bs);
					valueList.add(item) ;
				}
			}
		} catch (Exception ex) {
			isSuccess = false ;
			log.info(ex.getMessage(), ex) ;
		} finally{
			if(isSuccess){
				getDbJedisPool().returnResource(jedis);
			} else{
				getDbJedisPool().returnBrokenResource(jedis) ;
			}
		}
		return valueList ;
	}

	@Override
	public int size() {
		Jedis jedis = null ;
		boolean isSuccess = true ;
		try {
			jedis = getDbJedisPool().getResource() ;
			// HLEN returns a long. intValue keeps only the low 32 bits, so a hash with more than
			// Integer.MAX_VALUE fields would give a wrong count.
			Long count = jedis.hlen(key) ;
			return count.intValue() ;
		} catch (Exception ex) {
			isSuccess = false ;
			log.info(ex.getMessage(), ex) ;
			return 0 ;
		} finally{
			if(isSuccess){
				getDbJedisPool().returnResource(jedis);
			} else{
				getDbJedisPool().returnBrokenResource(jedis) ;
			}
		}
	}

	@Override
	public int incrField(String field, int step) {
		Jedis jedis = null ;
		boolean isSuccess = true ;
		try {
			jedis = getDbJedisPool().getResource() ;
			Transaction trans = jedis.multi() ;
			// HINCRBY counts a missing field as 0, so the first call with step 1 stores and
			// returns 1. A step of -1 decrements.
			trans.hincrBy(key, strToBytes(field), step) ;
			List<Object> exec = execWithExpire(trans) ;
			// The HINCRBY reply is at index 0 because it was queued before any EXPIRE. A total
			// outside the int range makes Integer.valueOf throw, and the method then returns 0
			// with the connection marked broken.
			return Integer.valueOf(exec.get(0).toString()) ;
		} catch (Exception ex) {
			isSuccess = false ;
			log.info(ex.getMessage(), ex) ;
			return 0 ;
		} finally{
			if(isSuccess){
				getDbJedisPool().returnResource(jedis);
			} else{
				getDbJedisPool().returnBrokenResource(jedis) ;
			}
		}
	}

	@Override
	public int incrField(String field) {
		return incrField(field, 1) ;
	}

	@Override
	public Map<String, T> keyValues() {
		Jedis jedis = null ;
		boolean isSuccess = true ;
		Map<String, T> keyValues = new HashMap<String, T>() ;
		try {
			jedis = getDbJedisPool().getResource() ;
			Map<byte[], byte[]> values = jedis.hgetAll(key) ;
			if(!values.isEmpty()){
				for(Map.Entry<byte[], byte[]> entry : values.entrySet()){
					// This local key is the hash field name and hides the key field holding the
					// Redis key.
					byte[] key = entry.getKey() ;
					byte[] value = entry.getValue() ;
					if(null != value && null != key){
						T en = unserialize(value) ;
						keyValues.put(new String(key, UTF_8), en) ;
					}
				}
			}
		} catch (Exception ex) {
			isSuccess = false ;
			log.info(ex.getMessage(), ex) ;
		} finally{
			if(isSuccess){
				getDbJedisPool().returnResource(jedis);
			} else{
				getDbJedisPool().returnBrokenResource(jedis) ;
			}
		}
		return keyValues ;
	}
	
	/**
	 * 对象反序列化
	 * 
	 * @param value
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private T unserialize(byte[] value) throws Exception{
    	// The cast is not checked at runtime, so a stored object of another type only fails later,
    	// where the caller uses it as T.
    	return (T)SerializeUtil.unserialize(value);
	}
	
	/**
	 * 对象序列化
	 * 
	 * @param t
	 * @return
	 */
	private byte[] serialize(T t){
		return SerializeUtil.serialize(t);
	}

	@Override
	public boolean clear() {
		// Deletes the whole Redis key, so the TTL is removed along with the fields.
		return delKey();
	}

	@Override
	public boolean clearFields() {
		Jedis jedis = null ;
		boolean isSuccess = true ;
		boolean isClear = false ;
		try {
			jedis = getDbJedisPool().getResource() ;
			Set<byte[]> keys = jedis.hkeys(key) ;
			if(!keys.isEmpty()){
				// The field names go into an array because the multi-field hdel takes a byte[][]
				// of field names.
				byte[][] bytes = new byte[keys.size()][] ;
				int num = 0 ;
				for(byte[] bs : keys){
					bytes[num] = bs ;
					num++ ;
				}
				// Every field is removed in one HDEL. A field removed by another client between
				// HKEYS and HDEL is not counted, but any count above 0 still returns true.
				Long i = jedis.hdel(key, bytes) ;
				if(null != i && i > 0){
					isClear = true ;
				}
			} else {
				// An empty or missing hash counts as cleared. Skipping HDEL here matters because
				// Redis rejects HDEL with no field names.
				isClear = true ;
			}
		}catch (Exception ex) {
			isSuccess = false ;
			log.info(ex.getMessage(), ex) ;
		} finally{
			if(isSuccess){
				getDbJedisPool().returnResource(jedis);
			} else{
				getDbJedisPool().returnBrokenResource(jedis) ;
			}
		}
		return isClear ;
	}

	@Override
	public boolean delKey() {
		Jedis jedis = null ;
		boolean isSuccess = true ;
		boolean isDelete = false ;
		try {
			jedis = getDbJedisPool().getResource() ;
			// DEL returns the number of keys removed, so the method returns false when the key was
			// already absent or expired.
			Long op = jedis.del(key) ;
			if(null != op && op > 0){
				isDelete = true ;
			}
		} catch (Exception ex) {
			isSuccess = false ;
			log.info(ex.getMessage(), ex) ;
		}finally{
			if(isSuccess){
				getDbJedisPool().returnResource(jedis);
			} else{
				getDbJedisPool().returnBrokenResource(jedis) ;
			}
		}
		return isDelete ;
	}

	/**
	 * Runs the same HKEYS-then-HDEL steps as clearFields and gives the same answers, including
	 * true for an empty hash.
	 */
	public boolean clearAllFields() {
		
		Jedis jedis = null ;
		boolean isSuccess = true ;
		boolean isClear = false ;
		try {
			jedis = getDbJedisPool().getResource() ;
			Set<byte[]> keys = jedis.hkeys(key) ;
			if(!keys.isEmpty()){
				byte[][] bytes = new byte[keys.size()][] ;
				int num = 0 ;
				for(byte[] bs : keys){
					bytes[num] = bs ;
					num++ ;
				}
				Long i = jedis.hdel(key, bytes) ;
				if(null != i && i > 0){
					isClear = true ;
				}
			} else {
				isClear = true ;
			}
		}catch (Exception ex) {
			isSuccess = false ;
			log.info(ex.getMessage(), ex) ;
		} finally{
			if(isSuccess){
				getDbJedisPool().returnResource(jedis);
			} else{
				getDbJedisPool().returnBrokenResource(jedis) ;
			}
		}
		return isClear ;
	}

	@Override
	public long ttl() {
		Jedis jedis = null ;
		boolean isSuccess = true ;
		try {
			jedis = getDbJedisPool().getResource() ;
			// Redis TTL returns -2 when the key does not exist and -1 when it exists without an
			// expiry.
			return jedis.ttl(key) ;
		}catch (Exception ex) {
			isSuccess = false ;
			log.info(ex.getMessage(), ex) ;
			// The 0 returned on failure is also a value a live key can report just before it
			// expires, so callers cannot tell the two apart from the result.
			return 0 ;
		} finally{
			if(isSuccess){
				getDbJedisPool().returnResource(jedis);
			} else{
				getDbJedisPool().returnBrokenResource(jedis) ;
			}
		}
	}
}
