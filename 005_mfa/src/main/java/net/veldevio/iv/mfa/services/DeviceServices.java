/*
 * Contract for a user's devices: list them, remove one by numeric id, or remove the account from a
 * device given by string id and confidence string.
 */
package net.veldevio.iv.mfa.services;

import java.util.List;

import net.veldevio.iv.mfa.dto.Device;
import net.veldevio.iv.mfa.dto.ServiceResponse;

public interface DeviceServices {

    ServiceResponse<List<Device>> getMyDevices(String userName);

    ServiceResponse<?> removeMyDevice(String userName, Long deviceId);

    ServiceResponse<?> removeAccountFromDevice(String username, String deviceId, String confidenceStr);
}
