/*
 * Holds a one-based page number and page size; ProcessServiceImpl pages only when both are
 * non-null, skipping (pageNumber - 1) * pageSize rows.
 */
package com.velbetec.workflow.model;

import java.io.Serializable;

/**
 * 分页信息
 *
 */
public class PageInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer pageNumber;// 页码，从1开始
	private Integer pageSize;// 分页尺寸

	public Integer getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(Integer pageNumber) {
		this.pageNumber = pageNumber;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}
}
