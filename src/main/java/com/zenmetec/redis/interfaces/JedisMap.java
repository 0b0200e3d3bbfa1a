/*
 * Declares hash operations on one Redis key with String fields and typed values: field access,
 * numeric counters, whole-hash reads, three ways of emptying or deleting, and time to live.
 */
package com.zenmetec.redis.interfaces;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 基于redis hash的散列
 *
 * @param <T>
 */
public interface JedisMap<T> {

	boolean put(String field, T t);

	T get(String field);

	boolean remove(String field);

	Set<String> fieldSet();

	boolean containsField(String field);

	boolean containsValue(T t);

	List<T> values();

	int size();

	int incrField(String field);

	int incrField(String field, int step);

	Map<String, T> keyValues();

	boolean clear();

	boolean clearFields();

	boolean delKey();

	long ttl();
}
