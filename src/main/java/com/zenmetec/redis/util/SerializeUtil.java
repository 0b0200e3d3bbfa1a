/*
 * Thin wrappers over Spring's SerializationUtils that turn objects into standard Java
 * serialization bytes and back.
 */
package com.zenmetec.redis.util;

import org.springframework.util.SerializationUtils;

/**
 * Java序列化，失败时抛出异常
 */
public class SerializeUtil {

	public static byte[] serialize(Object object) {
		return SerializationUtils.serialize(object);
	}

	public static Object unserialize(byte[] bytes) {
		return SerializationUtils.deserialize(bytes);
	}
}
