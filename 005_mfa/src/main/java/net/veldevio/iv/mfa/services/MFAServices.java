/*
 * Contract for the multi-factor authentication flows, with each result wrapped in a
 * ServiceResponse. It covers enrolling through a QR code for a subject and MFA type, and
 * registering a device with a request number and verification code. It also covers creating and
 * polling authorization requests and updating their status from a device, issuing backup codes and
 * one-time passes, and verifying codes. Finally it reports MFA status, enrollments and history,
 * and disables MFA or deletes setups by type or id within a realm.
 */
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

    ServiceResponse<MFAEnrollment> generateQRCode(String sub, MFAType mfaType);

    ServiceResponse<Device> updateDevice(String requestNumber, String verificationCode, String deviceId, DeviceAttributes deviceAttributes);

    ServiceResponse<MFAAuthReq> createAuthRequest(String userName, String sourceIpAddress);

    ServiceResponse<MFAAuthReq> getAuthStatus(String authRequestNo);

    /**
     * Device-side calls pass a device id together with a confidence string.
     */
    ServiceResponse<MFAAuthReq> updateAuthReqStatus(String authRequestNo, String deviceId, String status, String confidenceStr);

    ServiceResponse<List<BackupCode>> getBackUpCodes(String userName);

    ServiceResponse<MFAAttributes> getUserMFAStatus(String userName);

    ServiceResponse<BackupCode> verifyAuthCode(String requestNumber, String backupCodeStr);

    ServiceResponse<BackupCode> requestOneTimePass(String requestNumber);

    ServiceResponse<List<MFAAuthReq>> history(String username, String deviceId, String confidenceStr, DBFilter filterPayload);

    ServiceResponse<Map> disableMFA(String sub, String token);

    /**
     * Returns a ServiceResponse with no type argument, unlike the other methods.
     */
    ServiceResponse validateOTPCode(String username, String code, String realm);

    ServiceResponse<?> deleteUserMFATypeByType(String realm, String username, String mfaType);

    ServiceResponse<?> deleteUserMFATypeByMfaId(String realm, String mfaId, String username);

    ServiceResponse<UserMFARegResponse> getMFAEnrollments(String realm, String userName);
}
