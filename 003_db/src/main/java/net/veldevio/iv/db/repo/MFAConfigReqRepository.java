package net.veldevio.iv.db.repo;

import net.veldevio.iv.db.core.repo.BaseRepository;
import net.veldevio.iv.db.entity.MFAConfigReq;

/**
 * Repository for MFA configuration requests with only the inherited BaseRepository operations.
 */
public interface MFAConfigReqRepository extends BaseRepository<MFAConfigReq, Long> {
}
