/*
 * Spring Data repository for User rows, with derived lookups by last name, username and email.
 */
package net.veldevio.iv.db.repo;

import java.util.List;

import net.veldevio.iv.db.core.repo.BaseRepository;
import net.veldevio.iv.db.entity.User;

public interface UserRepository extends BaseRepository<User, Long> {
    List<User> findByLastName(String lastName);

    List<User> findByUserName(String userName);

    User findByEmail(String email);

    /**
     * Matches a user whose email equals the first argument or whose userName equals the second;
     * several matches make this single-result query fail.
     */
    User findByEmailOrUserName(String email, String userName);

}
