/*
 * Serializes an object to JSON while keeping only the named properties of one chosen class. It
 * does this by attaching a Jackson filter mix-in to that class and binding the filter id to an
 * include-only property filter.
 */
package com.velbetec.common;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

/**
 * Json工具类
 *
 */
public class JsonMapper {

	@JsonFilter("includeFilter")
	private interface IncludeFilter {
	}

	/**
	 * 转为Json，clazz类型的对象只输出指定属性
	 * @param obj 对象
	 * @param clazz 需过滤的类
	 * @param fields 保留的属性名
	 * @return json字符串
	 */
	public static String toJsonInclude(Object obj, Class<?> clazz, String[] fields) throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		// The mix-in puts the filter annotation on clazz without changing its source; other
		// classes in the object graph still write all their properties.
		mapper.addMixIn(clazz, IncludeFilter.class);
		mapper.setFilterProvider(new SimpleFilterProvider().addFilter("includeFilter",
				SimpleBeanPropertyFilter.filterOutAllExcept(fields)));
		return mapper.writeValueAsString(obj);
	}
}
