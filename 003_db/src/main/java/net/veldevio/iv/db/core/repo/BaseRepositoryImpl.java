/*
 * Extends Spring Data's SimpleJpaRepository with refresh and detach, which pass the entity
 * straight to the same EntityManager the base class was built with.
 */
package net.veldevio.iv.db.core.repo;

import java.io.Serializable;

import javax.persistence.EntityManager;

import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.transaction.annotation.Transactional;

public class BaseRepositoryImpl<T, ID extends Serializable> extends SimpleJpaRepository<T, ID> implements BaseRepository<T, ID> {

    private final EntityManager entityManager;

    public BaseRepositoryImpl(JpaEntityInformation<T, ?> entityInformation, EntityManager entityManager) {
        super(entityInformation, entityManager);
        this.entityManager = entityManager;
    }

    @Override
    @Transactional
    public void refresh(T t) {
        entityManager.refresh(t);
    }

    /**
     * After detach, later changes to t are no longer tracked or flushed.
     */
    @Override
    public void detach(T t) {
        entityManager.detach(t);
    }
}
