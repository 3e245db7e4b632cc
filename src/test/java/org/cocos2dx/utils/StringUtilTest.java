/*
 * Pins down StringUtil's version comparison and small string checks; compare(old, new) is true
 * only when the second version is strictly newer.
 */
package org.cocos2dx.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void compareTellsWhetherTheNewVersionIsNewer() {
		assertTrue(StringUtil.compare("1.25.108378", "1.26.108597"));
		// Parts compare as numbers, not text: 9 is older than 10 even though "9" sorts after "1"
		// as a character.
		assertTrue(StringUtil.compare("9.0", "10.0"));
		assertFalse(StringUtil.compare("1.26.1", "1.25.9"));
		assertFalse(StringUtil.compare(" 1.2 ", "1.2"));
		// A longer version with the same prefix counts as newer even when the extra part is 0; a
		// space, a non-numeric part or null makes compare false.
		assertTrue(StringUtil.compare("1.2", "1.2.0"));
		assertFalse(StringUtil.compare("1.2.0", "1.2"));
		assertFalse(StringUtil.compare("1.2-beta", "1.3"));
		assertFalse(StringUtil.compare(null, "1.0"));
	}

	@Test
	public void numbersEmptinessAndEquality() {
		assertTrue(StringUtil.isNumber("12") && StringUtil.isNumber("1.5"));
		// isNumber takes digits with an optional decimal point but no sign or exponent; isEmpty
		// counts a single space as not empty.
		assertFalse(StringUtil.isNumber("-1") || StringUtil.isNumber("1e3") || StringUtil.isNumber(null));
		assertTrue(StringUtil.isEmpty(null) && StringUtil.isEmpty(""));
		assertFalse(StringUtil.isEmpty(" "));
		assertTrue(StringUtil.equals(null, null) && StringUtil.equals("a", "a"));
		assertFalse(StringUtil.equals("a", null) || StringUtil.equals(null, "a"));
	}
}
