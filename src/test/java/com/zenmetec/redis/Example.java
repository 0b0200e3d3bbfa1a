/*
 * Loads the Spring context and runs each collection against live Redis, printing every result. The
 * list and map are built directly from a key and a time-to-live argument. The set is fetched from
 * the context with those two values as bean arguments. Two JedisDBMap instances share one key
 * under different shard values. Each section removes its data before the next one starts.
 */
package com.zenmetec.redis;

import com.zenmetec.redis.cache.util.JedisCacheList;
import com.zenmetec.redis.cache.util.JedisCacheMap;
import com.zenmetec.redis.db.util.JedisDBMap;
import com.zenmetec.redis.interfaces.JedisSet;

import java.util.Arrays;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 示例：加载 zenmetec-redis.xml，使用缓存的list、hash、set和分库的hash，打印每一步Redis的结果
 */
public class Example {

	public static void main(String[] args) {
		// Closing the context at the end of the try destroys its singleton beans.
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("zenmetec-redis.xml")) {
			JedisCacheList<String> list = new JedisCacheList<String>("example.list", 600);
			System.out.println("list.addAll([a, b, c]) = " + list.addAll(Arrays.asList("a", "b", "c")));
			System.out.println("list.get(0) = " + list.get(0));
			// With the head insertion and inclusive ranges that CacheCollectionsTest checks, the
			// list is [c, b, a], so get(0) prints c and subList(0, 1) prints [c, b].
			System.out.println("list.subList(0, 1) = " + list.subList(0, 1));
			System.out.println("list.set(1, \"B\") = " + list.set(1, "B"));
			System.out.println("list.remove(0) = " + list.remove(0));
			// After set(1, "B") and remove(0) the list is [B, a], of size 2.
			System.out.println("list.getList() = " + list.getList());
			System.out.println("list.size() = " + list.size());
			System.out.println("list.ttl() = " + list.ttl());
			list.deleteKey();

			JedisCacheMap<String> map = new JedisCacheMap<String>("example.map", 600);
			System.out.println("map.put(\"name\", \"redis\") = " + map.put("name", "redis"));
			System.out.println("map.get(\"name\") = " + map.get("name"));
			System.out.println("map.incrField(\"visits\") = " + map.incrField("visits"));
			// A missing field counts from 0, so visits goes to 1, then to 11.
			System.out.println("map.incrField(\"visits\", 10) = " + map.incrField("visits", 10));
			System.out.println("map.remove(\"visits\") = " + map.remove("visits"));
			System.out.println("map.keyValues() = " + map.keyValues());
			map.delKey();

			@SuppressWarnings("unchecked")
			JedisSet<String> set = (JedisSet<String>) context.getBean("jedisCacheSet", "example.set", 600);
			System.out.println("set.add(\"red\") = " + set.add("red"));
			// The second add of red returns 0 because red is already a member.
			System.out.println("set.add(\"red\") again = " + set.add("red"));
			System.out.println("set.add(\"blue\") = " + set.add("blue"));
			System.out.println("set.contain(\"red\") = " + set.contain("red"));
			System.out.println("set.remove(\"red\") = " + set.remove("red"));
			System.out.println("set.values() = " + set.values());
			// Removing the last member empties the set, and Redis deletes the key of an empty set.
			set.remove("blue");

			// 分库键值7和8分到db_1和db_0，同一个key在两个库里各有一份
			JedisDBMap<String> shard7 = new JedisDBMap<String>("example.db", 7, 600);
			JedisDBMap<String> shard8 = new JedisDBMap<String>("example.db", 8, 600);
			System.out.println("db(7).put(\"owner\", \"seven\") = " + shard7.put("owner", "seven"));
			System.out.println("db(8).put(\"owner\", \"eight\") = " + shard8.put("owner", "eight"));
			System.out.println("db(7).get(\"owner\") = " + shard7.get("owner"));
			System.out.println("db(8).get(\"owner\") = " + shard8.get("owner"));
			shard7.delKey();
			shard8.delKey();
		}
	}
}
