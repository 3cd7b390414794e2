package net.veldevio.iv.mfa.services;

import java.util.List;
import java.util.Map;

import net.veldevio.iv.mfa.api.responses.UserMFARegResponse;
import net.veldevio.iv.mfa.dto.BackupCode;
import net.veldevio.iv.mfa.dto.DBFilter;
import net.veldevio.iv.mfa.dto.Device;
import net.veldevio.iv.mfa.dto.DeviceAttributes;
import net.veldevio.iv.mfa.dto.MFAAttributes;
import net.veldevio.iv.mfa.dto.MFAAuthReq;
import net.veldevio.iv.mfa.dto.MFAEnrollment;
import net.veldevio.iv.mfa.dto.ServiceResponse;
import net.veldevio.iv.mfa.enums.MFAType;

public interface MFAServices {

    ServiceResponse<MFAEnrollment> generateQRCode(String userId, MFAType mfaType);

    ServiceResponse<Device> updateDevice(String userId, String deviceName, String pushId, DeviceAttributes attributes);

    ServiceResponse<MFAAuthReq> createAuthRequest(String userId, String mfaId);

    ServiceResponse<MFAAuthReq> getAuthStatus(String authReqId);

    ServiceResponse<MFAAuthReq> updateAuthReqStatus(String userId, String authReqId, String status, String mfaKey);

    ServiceResponse<List<BackupCode>> getBackUpCodes(String userId);

    ServiceResponse<MFAAttributes> getUserMFAStatus(String userName);

    ServiceResponse<BackupCode> verifyAuthCode(String userId, String code);

    ServiceResponse<BackupCode> requestOneTimePass(String userId);

    ServiceResponse<List<MFAAuthReq>> history(String userId, String keyBased, String type, DBFilter dbFilter);

    ServiceResponse<Map> disableMFA(String userId, String password);

    ServiceResponse validateOTPCode(String userId, String oneTimePass, String mfaId);

    ServiceResponse<?> deleteUserMFATypeByType(String userId, String type, String mfaKey);

    ServiceResponse<?> deleteUserMFATypeByMfaId(String userId, String mfaId, String pushId);

    ServiceResponse<UserMFARegResponse> getMFAEnrollments(String userId, String pushId);
}
