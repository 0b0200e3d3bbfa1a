/*
 * Unit tests of ModStrategy's pool keys; no Redis is needed.
 */
package com.zenmetec.redis;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModStrategyTest {

	private static ModStrategy strategy(int modValue, String prefixMapKey) {
		ModStrategy strategy = new ModStrategy();
		strategy.setModValue(modValue);
		strategy.setPrefixMapKey(prefixMapKey);
		return strategy;
	}

	@Test
	public void routesByModuloBehindThePrefix() {
		// 10 mod 4 is 2, which follows the prefix after a single underscore whether or not the
		// prefix already ends in one.
		assertEquals("user_2", strategy(4, "user").getJedisPoolKey(10));
		assertEquals("user_2", strategy(4, "user_").getJedisPoolKey(10));
	}

	@Test
	public void zeroModValueGivesEmptyKey() {
		// A zero modulus is expected to give an empty key, not an exception.
		assertEquals("", strategy(0, "user").getJedisPoolKey(10));
	}
}
