package com.valtaza.comehere.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AssortPinyinListTest {
	private final AssortPinyinList assort = new AssortPinyinList();

	@Test
	public void chineseNamesGoUnderTheirPinyinInitialOthersUnderHash() {
		// The first and last characters of an initial's range in GB2312 level 1 (啊 澳, 芭, 错 搭, 孕 匝, 座),
		// Latin letters in either case; digits, signs, level 2 characters (亍) and empty names go to "#".
		String[] names = {"啊", "澳门", "芭", "错", "搭", "孕", "匝", "座", "bob", "Bob", "8号", "+86", "亍", "é", ""};
		List<String> initials = new ArrayList<String>();
		for (String name : names) {
			// getFirstChar must take an empty name and give "#" rather than fail.
			initials.add(assort.getFirstChar(name));
		}
		// Latin initials come out upper case whatever the case of the name.
		assertEquals("[A, A, B, C, D, Y, Z, Z, B, B, #, #, #, #, #]", initials.toString());
	}
}
