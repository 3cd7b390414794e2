/*
 * Base repository contract adding refresh, flush and detach to CRUD; @NoRepositoryBean stops
 * Spring Data instantiating this interface itself.
 */
package net.veldevio.iv.db.core.repo;

import java.io.Serializable;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface BaseRepository<T, ID extends Serializable> extends CrudRepository<T, ID> {
    void refresh(T t);
    void flush();
    void detach(T t);
}
