/*
 * Mapped superclass that gives its subclasses a UUID string primary key, a soft-delete flag, and
 * creator and creation-time fields, all mapped through property (getter) access.
 */
package com.velbetec.sys.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.GenericGenerator;

/**
 * 实体基础类：主键、删除标志、创建人及创建时间
 *
 */
@MappedSuperclass
public abstract class BaseEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private Integer del = 0;// 删除标志 0-正常 1-删除
	private String createUser;
	private Date createDate;

	/**
	 * Hibernate's uuid2 strategy fills the id when the entity is persisted, so a new entity can
	 * leave it null.
	 */
	@Id
	@GeneratedValue(generator = "uuid")
	@GenericGenerator(name = "uuid", strategy = "uuid2")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The Java field and the column default both start at 0, meaning normal.
	 */
	@Column(columnDefinition = "int default 0")
	public Integer getDel() {
		return del;
	}

	public void setDel(Integer del) {
		this.del = del;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
}
