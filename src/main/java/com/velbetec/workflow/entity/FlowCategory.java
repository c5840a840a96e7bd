/*
 * JPA entity for a category tree stored in wfl_category: each row points to its parent through
 * parent_id, and its children are loaded through that link, ordered by sortNum. The transient text
 * and nodes properties are read-only views over name and childList, so tree-rendering JSON gets
 * the names and children without extra fields.
 */
package com.velbetec.workflow.entity;

import com.velbetec.sys.model.BaseEntity;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Lists;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Where;

/**
 * 流程分类实体类
 *
 */

@Entity
@Table(name = "wfl_category")
public class FlowCategory  extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private String code;

	
	private String name;// 分类名称
	private Integer sortNum;// 排序号
	private Integer level;//级别 0:根节点 
	private Integer yonShow=1;// 是否显示 1-显示 0-不显示
	private String description;
	private FlowCategory parent;

	private List<FlowCategory> childList = Lists.newArrayList();

	public FlowCategory() {
		super();
	}

	/**
	 * A null argument becomes 1, so a missing value from a form never clears the visible flag; the
	 * column default is also 1.
	 */
	public void setYonShow(Integer yonShow) {
		if(yonShow==null){
			yonShow=1;
		}
		this.yonShow = yonShow;
	}

	@Column(columnDefinition = "int default 1")
	public Integer getYonShow() {
		return yonShow;
	}

	public FlowCategory(String name, String code, String description) {
		super();
		this.name = name;
		this.code = code;
		this.description = description;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public Integer getLevel() {
		return level;
	}

	public void setParent(FlowCategory parent) {
		this.parent = parent;
	}

	public void setSortNum(Integer sortNum) {
		this.sortNum = sortNum;
	}

	public Integer getSortNum() {
		return sortNum;
	}	
	
	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * JsonIgnore on the parent stops Jackson from looping parent to childList and back while
	 * serializing.
	 */
	@ManyToOne
	@JoinColumn(name = "parent_id")
	@JsonIgnore
	public FlowCategory getParent() {
		return parent;
	}

	public void setChildList(List<FlowCategory> childList) {
		this.childList = childList;
	}

	/**
	 * The Where clause drops children whose del is not 0, and the list comes back sorted by
	 * sortNum ascending.
	 */
	@OneToMany(mappedBy = "parent")
	@OrderBy("sortNum ASC")
	@Where(clause="del=0")
	public List<FlowCategory> getChildList() {
		return childList;
	}
	
	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}	

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Transient alias for tree widgets; it returns getName rather than the text field.
	 */
	@Transient
	public String getText() {
		return getName();
	}

	public List<FlowCategory> nodes = Lists.newArrayList();

	public void setNodes(List<FlowCategory> nodes) {
		this.nodes = nodes;
	}

	/**
	 * Returns childList, not the nodes field, so it carries the same filtered and sorted children.
	 */
	@Transient
	public List<FlowCategory> getNodes() {
		return this.getChildList();
	}

	private String text;	
	
}
