/*
 * Spring Data repository for MFA enrollments, whose derived queries find or bulk-delete
 * enrollments by owning user, MFA type, enrollment id or linked device.
 */
package net.veldevio.iv.db.repo;

import net.veldevio.iv.db.core.repo.BaseRepository;
import net.veldevio.iv.db.entity.MFAEnrollment;
import net.veldevio.iv.db.enums.MFAType;

public interface MFAEnrollmentRepository extends BaseRepository<MFAEnrollment, Long> {

    Iterable<MFAEnrollment> findAllByUser_UserId(Long userId);

    Iterable<MFAEnrollment> findAllByUser_UserIdAndMfaType(Long userId, MFAType type);

    /**
     * Matches on the user's userName, so a name shared by several users returns the enrollments of
     * each of them.
     */
    Iterable<MFAEnrollment> findAllByUser_UserName(String userName);

    void deleteAllByUser_UserId(Long userId);

    /**
     * mfaEnrollmentId is matched as a String, separate from the Long repository key.
     */
    void deleteAllByMfaEnrollmentId(String mfaEnrollmentId);

    void deleteAllByUser_UserIdAndMfaType(Long userId, MFAType type);

    void deleteAllByUser_UserIdAndDevice_DeviceId(Long userId, Long deviceId);

}
