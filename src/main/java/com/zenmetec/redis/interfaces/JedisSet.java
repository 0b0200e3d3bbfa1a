/*
 * Declares set operations on one Redis key: add, membership, removal, size and all values.
 */
package com.zenmetec.redis.interfaces;

import java.util.Set;

/**
 * 基于redis set的集合
 *
 * @param <T>
 */
public interface JedisSet<T> {

	long add(T m);

	boolean contain(T m);

	boolean remove(T m);

	long size();

	Set<T> values();
}
