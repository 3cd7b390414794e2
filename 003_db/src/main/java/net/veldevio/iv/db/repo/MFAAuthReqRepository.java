/*
 * Spring Data repository for MFA authentication requests that adds per-user paged lookup and bulk
 * deletion, with queries derived from the method names.
 */
package net.veldevio.iv.db.repo;

import net.veldevio.iv.db.core.repo.BaseRepository;
import net.veldevio.iv.db.entity.MFAAuthReq;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface MFAAuthReqRepository extends BaseRepository<MFAAuthReq, Long> {

    /**
     * User_UserId reaches the userId of the nested user, and the Pageable sets page size, offset
     * and sort.
     */
    Page<MFAAuthReq> findAllByUser_UserId(Long userId, Pageable pageable);

    void deleteAllByUser_UserId(Long userId);

}
