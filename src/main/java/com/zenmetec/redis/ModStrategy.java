/*
 * Maps a numeric field to a pool key string: prefix, one underscore, then fieldNum % modValue. For
 * example, prefix "user_", modValue 4 and fieldNum 10 give "user_2". When modValue is 0 it returns
 * "" and never divides.
 */
package com.zenmetec.redis;

import com.zenmetec.redis.interfaces.Strategy;

/**
 * 按 fieldNum 取模的策略  fieldNum % modValue
 */
public class ModStrategy implements Strategy {

	private int modValue = 0;

	private String prefixMapKey;

	public int getModValue() {
		return modValue;
	}

	public void setModValue(int modValue) {
		this.modValue = modValue;
	}
	
	public String getPrefixMapKey() {
		return prefixMapKey;
	}

	public void setPrefixMapKey(String prefixMapKey) {
		this.prefixMapKey = prefixMapKey;
	}

	@Override
	public String getJedisPoolKey(long fieldNum) {
		if (this.getModValue() == 0)
			return "";
		int length = prefixMapKey.length();
		// One trailing underscore is stripped so the joined key has a single separator: both
		// "user" and "user_" give "user_<remainder>".
		String underLine = prefixMapKey.substring(length - 1, length);
		String prefix_key = prefixMapKey;
		if ("_".equals(underLine))
			prefix_key = prefixMapKey.substring(0, length - 1);
		return prefix_key + "_" + (fieldNum % this.getModValue());
	}

}
