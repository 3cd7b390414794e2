/*
 * Spring Data repository for Device rows, looked up by owning User, user id, username or device
 * id, and bulk-deleted per user or per user and device type.
 */
package net.veldevio.iv.db.repo;

import java.util.List;

import net.veldevio.iv.db.core.repo.BaseRepository;
import net.veldevio.iv.db.entity.Device;
import net.veldevio.iv.db.entity.User;
import net.veldevio.iv.db.enums.DeviceType;

public interface UserDeviceRepository extends BaseRepository<Device, Long> {

    List<Device> findByUser(User user);

    List<Device> findByUserUserId(Long userId);

    List<Device> findByUserUserName(String userName);

    /**
     * Single-result query on the String deviceId: it returns null when nothing matches and fails
     * when more than one row matches.
     */
    Device findByDeviceId(String deviceId);

    void deleteAllByUser_UserId(Long userId);

    void deleteAllByUser_UserIdAndDeviceType(Long userId, DeviceType deviceType);
}
