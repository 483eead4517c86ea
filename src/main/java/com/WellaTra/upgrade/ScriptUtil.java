/*
 * Placeholders are found by DelPublic.getVaribles. A name whose value is missing or null keeps its
 * ${name} text, and a null name list returns the text as given. For example, "id=${sub}" with sub
 * "2" gives "id=2".
 */
package com.WellaTra.upgrade;

import java.util.HashMap;

/**
 * 替换文本中的${name}变量
 */
public class ScriptUtil {

	/**
	 * 把text中的每个${name}换成vars中name的值
	 */
	public String runString(String text, HashMap vars) {
		String[] names = DelPublic.getVaribles(text);
		if (names == null)
			return text;
		for (int i = 0; i < names.length; i++) {
			Object value = vars.get(names[i]);
			if (value != null)
				text = text.replace("${" + names[i] + "}", value.toString());
		}
		return text;
	}
}
