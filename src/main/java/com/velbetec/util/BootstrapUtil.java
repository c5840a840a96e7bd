package com.velbetec.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 列表数据封装，格式map{total:n,rows:[...]}
 *
 */
public class BootstrapUtil {

	/**
	 * 分页数据
	 * @param total 总数
	 * @param rows 当前页数据
	 */
	public static Map<String, Object> getPageData(long total, List<?> rows) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("total", total);
		data.put("rows", rows);
		return data;
	}

	/**
	 * 不分页数据，总数为列表大小
	 * @param rows 数据
	 */
	public static Map<String, Object> getListData(List<?> rows) {
		return getPageData(rows.size(), rows);
	}
}
