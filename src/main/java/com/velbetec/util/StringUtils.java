/*
 * Adds comma-separated list helpers on top of commons-lang3 StringUtils; isValid and isNotValid
 * mean not blank and blank.
 */
package com.velbetec.util;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * 字符串工具类，继承commons-lang3的StringUtils
 *
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

	/**
	 * 判断字符串是否有效(非空白)
	 */
	public static boolean isValid(String str) {
		return isNotBlank(str);
	}

	/**
	 * 判断字符串是否无效(null或空白)
	 */
	public static boolean isNotValid(String str) {
		return isBlank(str);
	}

	/**
	 * 逗号分割的字符串转为集合，例："a,b" 转为 {a,b}
	 */
	public static Set<String> sqlStrsToSet(String strs) {
		Set<String> set = Sets.newLinkedHashSet();
		if (isNotValid(strs)) {
			return set;
		}
		// Blank pieces are dropped and the rest are trimmed; the linked set keeps first-seen order
		// and drops repeats, so " a, ,b,a" gives {a, b}.
		for (String s : strs.split(",")) {
			if (isValid(s)) {
				set.add(s.trim());
			}
		}
		return set;
	}

	/**
	 * 集合转为逗号分割的字符串，例：{a,b} 转为 "a,b"
	 */
	public static String setToSqlStrs(Set<String> set) {
		// Null elements are skipped; an empty set gives an empty string.
		return Joiner.on(",").skipNulls().join(set);
	}

	/**
	 * 集合转为带单引号的逗号分割字符串，例：{a,b} 转为 "'a','b'"
	 */
	public static String setToSqlStrsWithQuate(Set<String> set) {
		StringBuilder sb = new StringBuilder();
		for (String s : set) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("'").append(s).append("'");
		}
		return sb.toString();
	}
}
