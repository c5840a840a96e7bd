/*
 * Repository base class that keeps the EntityManager it is built with and hands it back through
 * getEntityManager, so DAO code can run its own queries next to the inherited SimpleJpaRepository
 * operations.
 */
package com.velbetec.base.persistance;

import java.io.Serializable;

import javax.persistence.EntityManager;

import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;

/**
 * Dao基础实现类，由jpa:repositories的base-class指定
 *
 */
public class BaseDaoImpl<T, ID extends Serializable> extends SimpleJpaRepository<T, ID> implements BaseDao<T, ID> {

	private final EntityManager entityManager;

	public BaseDaoImpl(JpaEntityInformation<T, ?> entityInformation, EntityManager entityManager) {
		super(entityInformation, entityManager);
		this.entityManager = entityManager;
	}

	public EntityManager getEntityManager() {
		return entityManager;
	}
}
