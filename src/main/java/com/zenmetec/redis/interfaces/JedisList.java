/*
 * Declares list operations on one Redis key: element access by index, bulk add or replace, ranges,
 * membership, clearing, key deletion and time to live.
 */
package com.zenmetec.redis.interfaces;

import java.util.List;

/**
 * 基于redis list的集合
 *
 * @param <T>
 */
public interface JedisList<T> {

	long add(T t);

	boolean remove(int index);

	T get(int index);

	boolean set(int index, T t);

	boolean contains(T t, List<T> list);

	boolean contains(T t);

	List<T> getList();

	List<T> subList(int start, int end);

	int addAll(List<T> list);

	int clearAndAddAll(List<T> list);

	int size();

	void clear();

	boolean deleteKey();

	long ttl();
}
