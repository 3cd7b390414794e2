package net.veldevio.iv.mfa.services;

import java.util.List;

import net.veldevio.iv.mfa.dto.Device;
import net.veldevio.iv.mfa.dto.ServiceResponse;

public interface DeviceServices {

    ServiceResponse<List<Device>> getMyDevices(String userId);

    ServiceResponse<?> removeMyDevice(String userId, Long mfaId);

    ServiceResponse<?> removeAccountFromDevice(String userId, String deviceId, String accountId);
}
