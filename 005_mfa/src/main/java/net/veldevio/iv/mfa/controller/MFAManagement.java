/*
 * Exposes the MFA REST endpoints under /api/v1/mfa and turns each request into one call on
 * MFAServices, then wraps the result in a ResponseEntity whose HTTP status usually comes from the
 * service response. Endpoints that need a token first resolve the Authorization header through
 * AuthClient into a claims map. Several of them also require the sub claim, when present, to equal
 * the user named in the path, and many of these token rejections are recorded through
 * AuditLogService. The request-level endpoints (device update, auth request creation, status
 * polling and update, code checks, OTP requests, history) take no token. They read loose keys from
 * a JSON map body, reject missing required keys with 400 PAYLOAD_INVALID, and map a null service
 * result to 500 with a code specific to the endpoint. The realm-scoped routes also run
 * ControllerUtils.validateParameters, and two of them accept only the MFA types HOTP, TOTP and
 * PUSH.
 */
package net.veldevio.iv.mfa.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import net.veldevio.iv.mfa.api.responses.MFARegData;
import net.veldevio.iv.mfa.api.responses.VerifyCodeResponse;
import net.veldevio.iv.mfa.dto.AuditLogInfoText;
import net.veldevio.iv.mfa.dto.BackupCode;
import net.veldevio.iv.mfa.dto.DBFilter;
import net.veldevio.iv.mfa.dto.Device;
import net.veldevio.iv.mfa.dto.DeviceAttributes;
import net.veldevio.iv.mfa.dto.MFAAttributes;
import net.veldevio.iv.mfa.dto.MFAAuthReq;
import net.veldevio.iv.mfa.dto.MFAEnrollment;
import net.veldevio.iv.mfa.dto.ServiceResponse;
import net.veldevio.iv.mfa.enums.MFAType;
import net.veldevio.iv.mfa.enums.ReqStatus;
import net.veldevio.iv.mfa.enums.UserAction;
import net.veldevio.iv.mfa.feign.AuthClient;
import net.veldevio.iv.mfa.services.AuditLogService;
import net.veldevio.iv.mfa.services.MFAServices;
import net.veldevio.iv.mfa.utils.ControllerUtils;
import net.veldevio.iv.mfa.utils.StatusCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring REST controller in which each handler builds its own ServiceResponse on error paths and
 * otherwise forwards what MFAServices returns. Because of that forwarding, the HTTP status a
 * client sees is mostly the status held by the service response. The controller keeps no
 * per-request state; besides the logger, its only fields are the three injected collaborators.
 */
@RestController
@RequestMapping("/api/v1/mfa")
public class MFAManagement {
    /**
     * Shared logger. Each handler puts a methodName string in front of its messages, so entries
     * from the different endpoints can be told apart.
     */
    private Logger log = LoggerFactory.getLogger(MFAManagement.class);

    /**
     * Does all of the MFA work: QR codes, devices, auth requests, codes, history and enrollment
     * changes. The handlers here only validate input and translate the service's results into HTTP
     * responses.
     */
    @Autowired
    private MFAServices mfaServices;

    /**
     * Resolves an Authorization header value into a claims map. The handlers treat a null map as
     * an invalid token and use the "sub" entry as the caller's user name.
     */
    @Autowired
    private AuthClient authClient;

    /**
     * Writes audit entries for token rejections and for the outcome of some enrollment changes.
     * Every call here passes null as the first argument.
     */
    @Autowired
    private AuditLogService auditLogService;

    /**
     * Starts enrollment for the caller named by the token. It resolves the claims, picks the MFA
     * type and asks the service to generate a QR code for the sub claim. Example: GET
     * /api/v1/mfa/get-code?mfaType=totp with a valid token calls generateQRCode(sub,
     * MFAType.getType("totp")), and the reply status is whatever the service response holds.
     */
    @GetMapping("/get-code")
    @Produces(MediaType.APPLICATION_JSON)
    @ResponseBody
    public ResponseEntity<ServiceResponse<? extends MFAEnrollment>> getCode(
            @RequestHeader("Authorization") String authToken, @RequestParam(value = "mfaType", required = false) String mfaTypeStr) {

        final String methodName = "getCode :: ";
        log.info(methodName + "starting...");
        ServiceResponse<MFAEnrollment> serviceResponse;
        // Rejection path: answers 401 with QR_CODE_INVALID_USER_TOKEN and writes an audit entry
        // with no user. The entry's success flag comes from comparing the response status with the
        // string form of ReqStatus.SUCCESS.
        if (authToken == null) {
            log.error(methodName + "no authorization header found {}", HttpStatus.UNAUTHORIZED);
            serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.QR_CODE_INVALID_USER_TOKEN);
            auditLogService.addLog(null, null, null, UserAction.MFA_GET_CODE, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return new ResponseEntity(serviceResponse, serviceResponse
                    .getHttpStatus());
        }
        // The token is resolved only after the null check above, so AuthClient is never called
        // with a missing header.
        Map<String, Object> userInfo = authClient.getAuthorizedUser(authToken);
        // A null claims map counts as an invalid token. It gets the same 401 response and the same
        // audit entry as a missing header.
        if (userInfo == null) {
            log.error(methodName + "authorization header found invalid {}", HttpStatus.UNAUTHORIZED);
            serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.QR_CODE_INVALID_USER_TOKEN);
            auditLogService.addLog(null, null, null, UserAction.MFA_GET_CODE, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }
        MFAType mfaType = null;
        // When the mfaType query parameter is absent, the type defaults to PUSH. A supplied value
        // goes through MFAType.getType, and any exception from that call becomes a 400 with
        // QR_CODE_INVALID_MFA_TYPE plus an audit entry.
        if (mfaTypeStr == null) {
            mfaType = MFAType.PUSH;
        } else {
            try {
                mfaType = MFAType.getType(mfaTypeStr);
            } catch (Exception e) {
                log.error(methodName + "Not able to read valid mfa type from the request");
                e.printStackTrace();
                serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.QR_CODE_INVALID_MFA_TYPE);
                auditLogService.addLog(null, null, null, UserAction.MFA_GET_CODE, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
                return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
            }
        }

        // The sub claim, cast to String, names the user the QR code is generated for.
        ServiceResponse<MFAEnrollment> mfaConfigReqServiceResponse = mfaServices.generateQRCode(
                (String)userInfo.get("sub"),mfaType);
        // A null service result is reported as 500 with QR_CODE_OPERATION_FAILED. Unlike the token
        // failures above, this path writes no audit entry.
        if (mfaConfigReqServiceResponse == null) {
            log.error(methodName + "generation of QR code failed {}", HttpStatus.INTERNAL_SERVER_ERROR);
            serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.QR_CODE_OPERATION_FAILED);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }
        log.info(methodName + "ending...");
        // The service response is passed through with its own status, so a non-2xx result from
        // generateQRCode reaches the client unchanged.
        return new ResponseEntity(mfaConfigReqServiceResponse, mfaConfigReqServiceResponse.getHttpStatus());
    }

    /**
     * Attaches device details to an enrollment or auth request, with no token required. The body
     * must carry deviceId and deviceInfo plus at least one of requestNumber and verificationCode.
     * These reach MFAServices.updateDevice in the order requestNumber, verificationCode, deviceId,
     * device.
     */
    @PostMapping("/update-device")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @ResponseBody
    public ResponseEntity<ServiceResponse<? extends Device>> updateDevice(
            @RequestBody Map<String, Object> requestBody) {

        final String methodName = "updateDevice ::";
        log.info(methodName + "starting...");
        // Body values are cast directly to String, so each of these keys must hold a JSON string
        // or be absent, which yields null.
        String deviceId = (String)requestBody.get("deviceId");
        String verificationCode = (String)requestBody.get("verificationCode");
        String requestNumber = (String)requestBody.get("requestNumber");
        // Jackson converts the nested deviceInfo object into DeviceAttributes. When the key is
        // missing, the conversion yields null, and the check below rejects it.
        DeviceAttributes userDevice = new ObjectMapper().convertValue(requestBody.get("deviceInfo"), DeviceAttributes.class);
        // Either identifier is enough. Example: {deviceId:"d1", deviceInfo:{...},
        // verificationCode:"123456"} passes with requestNumber null, while a body that has neither
        // requestNumber nor verificationCode gets 400 PAYLOAD_INVALID.
        if (deviceId == null || userDevice == null  || (requestNumber == null && verificationCode == null)) {
            log.info(methodName + "null not permitted for deviceId, verificationCode, requestNumber, userDevice");
            ServiceResponse<Device> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }
        ServiceResponse<Device> userDeviceServiceResponse = mfaServices.updateDevice(
                requestNumber, verificationCode, deviceId, userDevice);
        // Three outcomes. A null result becomes 500 DEVICE_UPDATE_FAIL. A result without data is
        // returned exactly as the service built it and logged as a failure. A result with data is
        // returned the same way, so in the last two cases the client sees the service's own
        // status.
        if (userDeviceServiceResponse == null) {
            log.error(methodName + "failed to update the device" , HttpStatus.INTERNAL_SERVER_ERROR);
            ServiceResponse<Device> serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.DEVICE_UPDATE_FAIL);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        } else if (userDeviceServiceResponse.getData() == null) {
            log.error(methodName + "failed to update the device with reason {}" , userDeviceServiceResponse);
            return new ResponseEntity(userDeviceServiceResponse, userDeviceServiceResponse.getHttpStatus());
        }
        log.info(methodName + "ending...");
        return new ResponseEntity(userDeviceServiceResponse, userDeviceServiceResponse.getHttpStatus());
    }

    /**
     * Opens a new authentication request for the userName in the body, with no token required. The
     * client address reported by HttpServletRequest.getRemoteAddr is handed to the service as the
     * second argument.
     */
    @PostMapping("/create-auth-request")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @ResponseBody
    public ResponseEntity<ServiceResponse<? extends MFAAuthReq>> createAuthRequest(HttpServletRequest request,
            @RequestBody Map<String, Object> requestBody) {

        final String methodName = "createAuthRequest ::";
        log.info(methodName + "starting...");
        String userName = (String)requestBody.get("userName");
        // userName is the only required key; a missing or null value gives 400 PAYLOAD_INVALID.
        if (userName == null) {
            log.info(methodName + "null not permitted for userName");
            ServiceResponse<MFAAuthReq> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }
        ServiceResponse<MFAAuthReq> authReqServiceResponse = mfaServices.createAuthRequest(
                userName, request.getRemoteAddr());
        // A null result maps to 500 with CREATE_AUTH_SAVE_MFA_FAIL. Any other result is returned
        // with its own status, whether or not it carries data.
        if (authReqServiceResponse == null) {
            log.error(methodName + "failed to create auth request" , HttpStatus.INTERNAL_SERVER_ERROR);
            ServiceResponse<MFAAuthReq> serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.CREATE_AUTH_SAVE_MFA_FAIL);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        } else if (authReqServiceResponse.getData() == null) {
            log.error(methodName + "failed to create auth request with reason {}" , authReqServiceResponse);
            return new ResponseEntity(authReqServiceResponse, authReqServiceResponse.getHttpStatus());
        }
        log.info(methodName + "ending...");
        return new ResponseEntity(authReqServiceResponse, authReqServiceResponse.getHttpStatus());
    }

    /**
     * Looks up the state of an auth request by the requestNumber in the body, with no token
     * required. A null service result becomes 500 GET_AUTH_FAIL, and any other result is forwarded
     * with its own status.
     */
    @PostMapping("/get-auth-status")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @ResponseBody
    public ResponseEntity<ServiceResponse<? extends MFAAuthReq>> getAuthReqStatus(
            @RequestBody Map<String, Object> requestBody) {

        final String methodName = "getAuthReqStatus :: ";
        log.info(methodName + "starting...");
        String requestNumber = (String)requestBody.get("requestNumber");
        // requestNumber is the only key read; without it the reply is 400 PAYLOAD_INVALID and the
        // service is not called.
        if (requestNumber == null) {
            log.info(methodName + "null not permitted for requestNumber");
            ServiceResponse<MFAAuthReq> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }
        ServiceResponse<MFAAuthReq> authReqServiceResponse = mfaServices.getAuthStatus(requestNumber);
        if (authReqServiceResponse == null) {
            log.error(methodName + "failed to get auth request status" , HttpStatus.INTERNAL_SERVER_ERROR);
            ServiceResponse<MFAAuthReq> serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.GET_AUTH_FAIL);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        } else if (authReqServiceResponse.getData() == null) {
            // This branch logs a fixed message without the response, so the service's reason
            // appears only in the returned body.
            log.error(methodName + "failed to update the device with reason" );
            return new ResponseEntity(authReqServiceResponse, authReqServiceResponse.getHttpStatus());
        }
        log.info(methodName + "ending...");
        return new ResponseEntity(authReqServiceResponse, authReqServiceResponse.getHttpStatus());
    }

    /**
     * Records a decision on an auth request. requestNumber is required, while status, deviceId and
     * confidence are optional and forwarded as null when absent.
     */
    @PostMapping("/update-auth-status")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @ResponseBody
    public ResponseEntity<ServiceResponse<? extends MFAAuthReq>> updateAuthReqStatus(
            @RequestBody Map<String, Object> requestBody) {

        final String methodName = "updateAuthReqStatus :: ";
        log.info(methodName + "starting...");
        String requestNumber = (String)requestBody.get("requestNumber");
        String status = (String)requestBody.get("status");
        String deviceId = (String)requestBody.get("deviceId");
        String confidence = (String)requestBody.get("confidence");
        if (requestNumber == null) {
            log.info(methodName + "null not permitted for requestNumber");
            ServiceResponse<MFAAuthReq> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }
        // The argument order differs from the order the keys are read: the service takes
        // requestNumber, deviceId, status, confidence. Any change to the locals here must keep
        // that sequence.
        ServiceResponse<MFAAuthReq> authReqServiceResponse = mfaServices.updateAuthReqStatus(
                requestNumber, deviceId, status, confidence);
        // A null result gives 500 UPDATE_AUTH_REQUEST_STATUS_FAIL; any non-null result is returned
        // with its own status.
        if (authReqServiceResponse == null) {
            log.error(methodName + "failed to update auth request status" , HttpStatus.INTERNAL_SERVER_ERROR);
            ServiceResponse<MFAAuthReq> serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.UPDATE_AUTH_REQUEST_STATUS_FAIL);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        } else if (authReqServiceResponse.getData() == null) {
            log.error(methodName + "failed to update auth request status with reason {}" , authReqServiceResponse);
            return new ResponseEntity(authReqServiceResponse, authReqServiceResponse.getHttpStatus());
        }
        log.info(methodName + "ending...");
        return new ResponseEntity(authReqServiceResponse, authReqServiceResponse.getHttpStatus());
    }

    /**
     * Returns the backup codes of the token's subject. The optional request body is accepted but
     * never read, because the user comes only from the sub claim.
     */
    @GetMapping("/user/backup-code")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @ResponseBody
    public ResponseEntity<ServiceResponse<? extends List<BackupCode>>> getUserBackupCodes(
            @RequestHeader("Authorization") String authToken, @RequestBody(required = false) Map<String, Object> requestBody) {

        final String methodName = "getUserBackupCodes :: ";
        log.info(methodName + "starting...");
        ServiceResponse<List<BackupCode>> serviceResponse;
        // Missing header: answers 401 BACK_UP_INVALID_TOKEN and records an audit entry under the
        // MFA_GET_USER_MFA_STATUS action.
        if (authToken == null) {
            log.error(methodName + "no authorization header found {}", HttpStatus.UNAUTHORIZED);
            serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.BACK_UP_INVALID_TOKEN);
            auditLogService.addLog(null, null, null, UserAction.MFA_GET_USER_MFA_STATUS, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }
        Map<String, Object> userInfo = authClient.getAuthorizedUser(authToken);
        // A null claims map and a map without sub are both rejected with 401
        // BACK_UP_INVALID_TOKEN. This rejection writes no audit entry.
        if (userInfo == null || userInfo.get("sub") == null) {
            log.error(methodName + "authorization header found invalid {}", HttpStatus.UNAUTHORIZED);
            serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.BACK_UP_INVALID_TOKEN);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }
        // The sub value selects whose codes are fetched. A null service result becomes 500
        // BACK_UP_CODE_FAILURE, and any other result passes through with its own status.
        ServiceResponse<List<BackupCode>> backupCodesServiceResponse = mfaServices.getBackUpCodes((String)userInfo.get("sub"));
        if (backupCodesServiceResponse == null) {
            log.error(methodName + "failed to get MGA status" , HttpStatus.INTERNAL_SERVER_ERROR);
            serviceResponse = new ServiceResponse<List<BackupCode>>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.BACK_UP_CODE_FAILURE);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        } else if (backupCodesServiceResponse.getData() == null) {
            log.error(methodName + "failed to get MFA status with reason {}" , backupCodesServiceResponse);
            return new ResponseEntity(backupCodesServiceResponse, backupCodesServiceResponse.getHttpStatus());
        }
        log.info(methodName + "ending...");
        return new ResponseEntity(backupCodesServiceResponse, backupCodesServiceResponse.getHttpStatus());
    }

    /**
     * Reports the MFA attributes of the user named in the path. The token's sub claim, when
     * present, must equal that name.
     */
    @GetMapping("/user/{userName}/status")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @ResponseBody
    public ResponseEntity<ServiceResponse<? extends MFAAttributes>> getUserMFAStatus(
            @RequestHeader("Authorization") String authToken, @PathVariable(value = "userName") String userName) {

        final String methodName = "getUserMFAStatus :: ";
        log.info(methodName + "starting...");
        // A null userName returns 400 PAYLOAD_INVALID before any token lookup.
        if (userName == null) {
            log.info(methodName + "null not permitted for userName");
            ServiceResponse<MFAAttributes> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }
        // The reply is 401 GET_USER_MFA_STATUS_USER_INVALID when the lookup yields null or a sub
        // that differs from the path name. No audit entry is written on this path.
        Map<?, ?> userInfo = authClient.getAuthorizedUser(authToken);
        if (userInfo == null || (userInfo.containsKey("sub") && !userInfo.get("sub").equals(userName))) {
            log.error(methodName + "authorization header found invalid {}", HttpStatus.UNAUTHORIZED);
            ServiceResponse<MFAAttributes> serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.GET_USER_MFA_STATUS_USER_INVALID);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }
        // The service result is returned as is, and its status becomes the HTTP status.
        ServiceResponse<MFAAttributes> serviceResponse = mfaServices.getUserMFAStatus(userName);
        return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
    }

    /**
     * Checks an authentication code against an auth request, with no token required. Both
     * requestNumber and authCode must be present in the body; otherwise the reply is 400
     * PAYLOAD_INVALID.
     */
    @PostMapping("/verify-auth-code")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @ResponseBody
    public ResponseEntity<ServiceResponse<? extends BackupCode>> verifyAuthCode(
            @RequestBody Map<String, Object> requestBody) {

        final String methodName = "verifyAuthCode :: ";
        log.info(methodName + "starting...");
        String requestNumber = (String)requestBody.get("requestNumber");
        String authCode = (String)requestBody.get("authCode");
        if (requestNumber == null || authCode == null) {
            log.info(methodName + "null not permitted for requestNumber, authCode");
            ServiceResponse<BackupCode> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }
        ServiceResponse<BackupCode> authCodeServiceResponse = mfaServices.verifyAuthCode(
                requestNumber, authCode);
        // A null result gives 500 VERIFY_AUTH_CODE_VALIDATION_FAIL. Other results, with or without
        // data, are returned with the service's status.
        if (authCodeServiceResponse == null) {
            log.error(methodName + "failed to validate the auth code" , HttpStatus.INTERNAL_SERVER_ERROR);
            ServiceResponse<BackupCode> serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.VERIFY_AUTH_CODE_VALIDATION_FAIL);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        } else if (authCodeServiceResponse.getData() == null) {
            log.error(methodName + "failed to validate the auth code with reason {}" , authCodeServiceResponse);
            return new ResponseEntity(authCodeServiceResponse, authCodeServiceResponse.getHttpStatus());
        }
        log.info(methodName + "ending...");
        return new ResponseEntity(authCodeServiceResponse, authCodeServiceResponse.getHttpStatus());
    }

    /**
     * Asks the service to issue a one-time pass for the auth request identified by requestNumber,
     * with no token required.
     */
    @PostMapping("/request-otp")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @ResponseBody
    public ResponseEntity<ServiceResponse<? extends BackupCode>> requestOneTimePass(
            @RequestBody Map<String, Object> requestBody) {

        final String methodName = "requestOneTimePass :: ";
        log.info(methodName + "starting...");
        String requestNumber = (String)requestBody.get("requestNumber");
        if (requestNumber == null) {
            log.info(methodName + "null not permitted for requestNumber");
            ServiceResponse<BackupCode> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }
        ServiceResponse<BackupCode> oneTimePassServiceResponse = mfaServices.requestOneTimePass(requestNumber);
        // Only a null result is treated as an error here, reported with the same
        // VERIFY_AUTH_CODE_VALIDATION_FAIL code that verifyAuthCode uses. A result without data is
        // not singled out and is returned like a success.
        if (oneTimePassServiceResponse == null) {
            log.error(methodName + "failed to create otp" , HttpStatus.INTERNAL_SERVER_ERROR);
            ServiceResponse<BackupCode> serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.VERIFY_AUTH_CODE_VALIDATION_FAIL);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }

        log.info(methodName + "ending...");
        return new ResponseEntity(oneTimePassServiceResponse, oneTimePassServiceResponse.getHttpStatus());
    }

    /**
     * Lists auth requests matching the optional username, deviceId and confidence filters, paged
     * through a DBFilter built from offset and limit. No token is required, and absent filters are
     * passed to the service as null.
     */
    @PostMapping("/history")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @ResponseBody
    public ResponseEntity<ServiceResponse<List<MFAAuthReq>>> history(
            @RequestBody Map<String, Object> requestBody) {

        final String methodName = "history :: ";
        log.info(methodName + "starting...");
        DBFilter dbFilter = new DBFilter();
        String username = requestBody.containsKey("username") ? (String)requestBody.get("username") : null;
        String deviceId = requestBody.containsKey("deviceId") ? (String)requestBody.get("deviceId") : null;
        String confidence = requestBody.containsKey("confidence") ? (String)requestBody.get("confidence") : null;
        // offset defaults to 0 when the key is absent, and the (int) cast unboxes the Integer that
        // Jackson produces for a small JSON number. Example: {"offset":20,"limit":10} sets offset
        // 20 and limit 10, while {} sets offset 0 and leaves the limit untouched.
        int offset = requestBody.containsKey("offset") ? (int)requestBody.get("offset") : 0;
        Integer limit = requestBody.containsKey("limit") ? (int)requestBody.get("limit") : null;
        dbFilter.setOffset(offset);
        // setLimit runs only when a limit was sent. Otherwise DBFilter keeps whatever limit it
        // holds after construction.
        if(limit != null) {
            dbFilter.setLimit(limit);
        }
        ServiceResponse<List<MFAAuthReq>> mfaHistory = mfaServices.history(username, deviceId, confidence, dbFilter);
        // A null result gives 500 with UPDATE_AUTH_REQUEST_STATUS_FAIL, the same code the
        // status-update endpoint uses. Non-null results pass through with their own status.
        if (mfaHistory == null) {
            log.error(methodName + "failed to update auth request status" , HttpStatus.INTERNAL_SERVER_ERROR);
            ServiceResponse<List<MFAAuthReq>> serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.UPDATE_AUTH_REQUEST_STATUS_FAIL);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        } else if (mfaHistory.getData() == null) {
            log.error(methodName + "failed to update auth request status with reason {}" , mfaHistory);
            return new ResponseEntity(mfaHistory, mfaHistory.getHttpStatus());
        }
        log.info(methodName + "ending...");
        return new ResponseEntity(mfaHistory, mfaHistory.getHttpStatus());
    }

    /**
     * Disables MFA for the user in the path, after confirming that the token's sub claim, when
     * present, matches that name.
     */
    @DeleteMapping("/user/{userName}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @ResponseBody
    public ResponseEntity<ServiceResponse<Map>> disableMFA(
            @RequestHeader("Authorization") String authToken, @PathVariable(value = "userName") String username) {
        final String methodName = "disableMFA :: ";
        log.info(methodName + "starting...");
        ServiceResponse<Map> serviceResponse;
        // Both token failures answer 401 DISABLE_MFA_INVALID_TOKEN and write an audit entry under
        // MFA_DISABLE.
        if (authToken == null) {
            log.error(methodName + "no authorization header found {}", HttpStatus.UNAUTHORIZED);
            serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.DISABLE_MFA_INVALID_TOKEN);
            auditLogService.addLog(null, null, null, UserAction.MFA_DISABLE, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }
        Map<?, ?> userInfo = authClient.getAuthorizedUser(authToken);
        if (userInfo == null || (userInfo.containsKey("sub") && !userInfo.get("sub").equals(username))) {
            log.error(methodName + "authorization header found invalid {}", HttpStatus.UNAUTHORIZED);
            serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.DISABLE_MFA_INVALID_TOKEN);
            auditLogService.addLog(null, null, null, UserAction.MFA_DISABLE, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }

        // The service receives the claim value rather than the path variable, together with the
        // raw Authorization value. A null result gives 500 DISABLE_MFA_FAIL, and other results
        // pass through with their own status.
        ServiceResponse<Map> disableServiceResponse = mfaServices.disableMFA((String)userInfo.get("sub"), authToken);
        if (disableServiceResponse == null) {
            log.error(methodName + "failed to update auth request status" , HttpStatus.INTERNAL_SERVER_ERROR);
            serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.DISABLE_MFA_FAIL);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        } else if (disableServiceResponse.getData() == null) {
            log.error(methodName + "failed to update auth request status with reason {}" , disableServiceResponse);
            return new ResponseEntity(disableServiceResponse, disableServiceResponse.getHttpStatus());
        }
        log.info(methodName + "ending...");
        return new ResponseEntity(disableServiceResponse, disableServiceResponse.getHttpStatus());
    }

    /**
     * Deprecated form of the disable endpoint: PUT /disable with only the token, which disables
     * MFA for whoever the token's sub names. It overloads the path-based handler by parameter
     * list, and Spring reaches each one through its own mapping.
     */
    @PutMapping("/disable")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @ResponseBody
    @Deprecated
    public ResponseEntity<ServiceResponse<Map>> disableMFA(
            @RequestHeader("Authorization") String authToken) {

        final String methodName = "disableMFA :: ";
        log.info(methodName + "starting...");
        ServiceResponse<Map> serviceResponse;
        if (authToken == null) {
            log.error(methodName + "no authorization header found {}", HttpStatus.UNAUTHORIZED);
            serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.DISABLE_MFA_INVALID_TOKEN);
            auditLogService.addLog(null, null, null, UserAction.MFA_DISABLE, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }
        Map<?,?> userInfo = authClient.getAuthorizedUser(authToken);
        // Only a null claims map is rejected here, because there is no path name to compare the
        // sub claim with.
        if (userInfo == null) {
            log.error(methodName + "authorization header found invalid {}", HttpStatus.UNAUTHORIZED);
            serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.DISABLE_MFA_INVALID_TOKEN);
            auditLogService.addLog(null, null, null, UserAction.MFA_DISABLE, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }
        // From here on the flow matches the path-based handler: the sub claim and token go to
        // disableMFA, and the same null and no-data handling follows.
        ServiceResponse<Map> disableServiceResponse = mfaServices.disableMFA((String)userInfo.get("sub"), authToken);
        if (disableServiceResponse == null) {
            log.error(methodName + "failed to update auth request status" , HttpStatus.INTERNAL_SERVER_ERROR);
            serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.DISABLE_MFA_FAIL);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        } else if (disableServiceResponse.getData() == null) {
            log.error(methodName + "failed to update auth request status with reason {}" , disableServiceResponse);
            return new ResponseEntity(disableServiceResponse, disableServiceResponse.getHttpStatus());
        }
        log.info(methodName + "ending...");
        return new ResponseEntity(disableServiceResponse, disableServiceResponse.getHttpStatus());
    }

    /**
     * Checks a code for a user within a realm, with all three values taken from the path and no
     * Authorization header. Failures return a ServiceResponse envelope, but success returns the
     * bare VerifyCodeResponse with 200, so clients see two different body shapes.
     */
    @PostMapping("/{realm}/user/{userName}/code/{OTP}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @ResponseBody
    public ResponseEntity<?> verifyOTP(@PathVariable(value = "realm") String realm,
                                                                         @PathVariable(value = "userName") String username,
                                                                         @PathVariable(value = "OTP") String code) {

        // The log prefix is "verifyCode ::" rather than the method name, so this endpoint's log
        // entries are found under that text.
        final String methodName = "verifyCode :: ";
        log.info(methodName + "starting...");
        if (username == null || code == null) {
            log.info(methodName + "null not permitted for requestNumber, authCode");
            ServiceResponse<BackupCode> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }
        // Arguments go to validateOTPCode in the order username, code, realm, which differs from
        // the path order realm, user, code.
        ServiceResponse<VerifyCodeResponse> verifyCodeResponse = mfaServices.validateOTPCode(
                username, code, realm);
        // A null result gives 500 OTP_CODE_OPERATION_FAILED. A result without data is returned
        // with the service's status, still inside its envelope.
        if (verifyCodeResponse == null) {
            log.error(methodName + "failed to validate the code" , HttpStatus.INTERNAL_SERVER_ERROR);
            ServiceResponse<BackupCode> serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.OTP_CODE_OPERATION_FAILED);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        } else if (verifyCodeResponse.getData() == null) {
            log.error(methodName + "failed to validate the code with reason {}" , verifyCodeResponse);
            return new ResponseEntity(verifyCodeResponse, verifyCodeResponse.getHttpStatus());
        }
        VerifyCodeResponse codeRep = null;
        // Any exception raised while reading the data becomes 500 OTP_CODE_OPERATION_FAILED, and
        // its message is logged.
        try{
            codeRep = verifyCodeResponse.getData();
        } catch (Exception ex){
            log.error(methodName + "failed to validate the code: " + ex.getMessage() , HttpStatus.INTERNAL_SERVER_ERROR);
            ServiceResponse<BackupCode> serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.OTP_CODE_OPERATION_FAILED);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }
        log.info(methodName + "ending...");
        return new ResponseEntity(codeRep, HttpStatus.OK);
    }

    /**
     * Enrolls a new MFA method of the body's type for the path user in a realm. The steps run in
     * order: authenticate, check the sub claim against the path name, validate required values,
     * check the type against the allowed list, then generate a QR code and reshape it into
     * MFARegData.
     */
    @PostMapping("/{realm}/user/{userName}/device")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @ResponseBody
    public ResponseEntity<?> registerMFAType(@RequestHeader("Authorization") String authToken,
            @PathVariable(value = "realm")    String realm,
            @PathVariable(value = "userName") String username,
            @RequestBody Map<String, Object> requestBody) {
        final String methodName = "registerMFAType ::";

        log.info(methodName + "starting...");
        ServiceResponse<MFAEnrollment> serviceResponse = null;
        // Token failures here use QR_CODE_INVALID_USER_TOKEN and audit under MFA_GET_CODE,
        // matching getCode rather than the other realm routes.
        if (authToken == null) {
            log.error(methodName + "no authorization header found {}", HttpStatus.UNAUTHORIZED);
            serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.QR_CODE_INVALID_USER_TOKEN);
            auditLogService.addLog(null, null, null, UserAction.MFA_GET_CODE, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }
        Map<String, Object> userInfo = authClient.getAuthorizedUser(authToken);
        if (userInfo == null || (userInfo.containsKey("sub") && !userInfo.get("sub").equals(username))) {
            log.error(methodName + "authorization header found invalid {}", HttpStatus.UNAUTHORIZED);
            serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.QR_CODE_INVALID_USER_TOKEN);
            auditLogService.addLog(null, null, null, UserAction.MFA_GET_CODE, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }


        // The type comes from the JSON body, unlike deleteMFAByMFAType, which takes it from a
        // query parameter.
        String mfatype = (String) requestBody.get("type");

        // realm, type and userId are handed to ControllerUtils.validateParameters with the method
        // prefix. A non-null ResponseEntity from it becomes the reply, while null lets processing
        // continue.
        Map<String,String>  requiredFields = new HashMap<String, String>();
        requiredFields.put("realm", realm);
        requiredFields.put("type", mfatype);
        requiredFields.put("userId", username);
        ResponseEntity<?> response = ControllerUtils.validateParameters(methodName, requiredFields);
        if (response != null)
            return response;

        // Empty header set, used only for the success reply.
        HttpHeaders httpHeaders = new HttpHeaders();

        boolean isTypeValid = false;

        // The type check ignores case because the value is upper-cased first. Example: "totp"
        // becomes "TOTP" and passes, while "sms" becomes "SMS" and is refused with 400
        // INVALID_MFA_TYPE plus an audit entry carrying the user name.
        mfatype = mfatype.toUpperCase();
        String [] validTypes = {"HOTP", "TOTP", "PUSH"};
        List<String> list = Arrays.asList(validTypes);
        if(list.contains(mfatype))
            isTypeValid = true;
        log.info(methodName + "Validation MFA of type {} is {} ", mfatype, isTypeValid);

        if (!isTypeValid) {
            log.error(methodName + "Registering MFA of type {} has failed as the type is invalid", mfatype);
            serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.INVALID_MFA_TYPE);
            auditLogService.addLog(null, username, null, UserAction.MFA_REGISTER_MFA_DEVICE,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }

        // The service receives the path user name, not the sub claim, together with the type
        // converted from the upper-cased string.
        serviceResponse = mfaServices.generateQRCode(username, MFAType.getType(mfatype));
        MFARegData mfaRegistration = null;
        // On a 2xx result the enrollment is flattened into MFARegData: enrollment id, type name,
        // and the code and renderer from its request attributes. A successful audit entry is then
        // written and 200 is returned with the bare object. Any other status returns the service
        // response unchanged, without an audit entry.
        if (serviceResponse.getHttpStatus().is2xxSuccessful()) {
            mfaRegistration = new MFARegData(serviceResponse.getData().getMfaEnrollmentId(),
                    serviceResponse.getData().getMfaType().toString(),
                    serviceResponse.getData().getMfaConfReqAttributes().getCode(),
                    serviceResponse.getData().getMfaConfReqAttributes().getRenderer());
            log.info(methodName + "MFA of type {} is registered as {} ", mfatype, mfaRegistration);
            log.info(methodName + "Registering MFA of type {} succeeded!", mfatype);
            log.info(methodName + "ending...");
            auditLogService.addLog(null, username, null, UserAction.MFA_REGISTER_MFA_DEVICE,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    true);
            return new ResponseEntity(mfaRegistration, httpHeaders , HttpStatus.OK);
        } else {
            log.error(methodName + "Registering MFA of type {} has failed ", mfatype);
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }
    }

    /**
     * Removes one enrollment, identified by mfaId, for the path user in a realm. It first applies
     * the same token and sub checks as the other realm routes and a required-value check on realm,
     * userId and mfaId.
     */
    @DeleteMapping("/{realm}/user/{userName}/device/{mfaId}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @ResponseBody
    public ResponseEntity<?> deleteMFATypeById(@RequestHeader("Authorization") String authToken,
                                                 @PathVariable(value = "realm") String realm,
                                                 @PathVariable(value = "userName") String username,
                                                 @PathVariable(value = "mfaId") String mfaId
                                                 ) {
        final String methodName = "deleteMFATypeById ::";

        log.info(methodName + "starting...");
        ServiceResponse<Map> serviceResponse = null;
        // Token failures answer 401 DISABLE_MFA_INVALID_TOKEN and audit under MFA_DISABLE.
        if (authToken == null) {
            log.error(methodName + "no authorization header found {}", HttpStatus.UNAUTHORIZED);
            serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.DISABLE_MFA_INVALID_TOKEN);
            auditLogService.addLog(null, null, null, UserAction.MFA_DISABLE, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }
        Map<?,?> userInfo = authClient.getAuthorizedUser(authToken);
        if (userInfo == null || (userInfo.containsKey("sub") && !userInfo.get("sub").equals(username))) {
            log.error(methodName + "authorization header found invalid {}", HttpStatus.UNAUTHORIZED);
            serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.DISABLE_MFA_INVALID_TOKEN);
            auditLogService.addLog(null, null, null, UserAction.MFA_DISABLE, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }

        Map<String,String>  requiredFields = new HashMap<String, String>();
        requiredFields.put("realm", realm);
        requiredFields.put("userId", username);
        requiredFields.put("mfaId", mfaId);
        ResponseEntity<?> response = ControllerUtils.validateParameters(methodName, requiredFields);
        if (response != null)
            return response;

        // The service arguments run realm, mfaId, username, which is not the order the path uses.
        ServiceResponse<?> servResponse =
        mfaServices.deleteUserMFATypeByMfaId(realm, mfaId, username);

        // On a non-2xx result only its status and code are copied into a new response, so any data
        // the service returned is dropped.
        if(!servResponse.getHttpStatus().is2xxSuccessful()){
            log.error(methodName + "Deleting MFA with Id: {} failed!", mfaId);
            serviceResponse = new ServiceResponse<>(servResponse.getHttpStatus(), servResponse.getCode());
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }

        log.info(methodName + "Deleting MFA with Id: {} succeeded!", mfaId);
        log.info(methodName + "ending...");

        // Success always answers 200 DELETE_BY_MFA_ID, built here rather than forwarded, and
        // records an audit entry under MFA_DELETE_BY_MFA_ID.
        serviceResponse = new ServiceResponse<>(HttpStatus.OK, StatusCode.DELETE_BY_MFA_ID);
        auditLogService.addLog(null, username, null, UserAction.MFA_DELETE_BY_MFA_ID,
                auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
        return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
    }

    /**
     * Removes the path user's enrollments of one type in a realm. The type comes from the type
     * query parameter, and the token, sub and required-value checks run before the type check.
     */
    @DeleteMapping("/{realm}/user/{userName}/device")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @ResponseBody
    public ResponseEntity<?> deleteMFAByMFAType(@RequestHeader("Authorization") String authToken,
                                               @PathVariable(value = "realm") String realm,
                                               @PathVariable(value = "userName") String username,
                                               @RequestParam(value = "type") String type
    ) {
        final String methodName = "deleteMFAByMFAType ::";

        log.info(methodName + "starting...");
        ServiceResponse<Map> serviceResponse = null;
        // Token failures answer 401 DISABLE_MFA_INVALID_TOKEN and audit under MFA_DISABLE, as in
        // the delete-by-id route.
        if (authToken == null) {
            log.error(methodName + "no authorization header found {}", HttpStatus.UNAUTHORIZED);
            serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.DISABLE_MFA_INVALID_TOKEN);
            auditLogService.addLog(null, null, null, UserAction.MFA_DISABLE, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }
        Map<?,?> userInfo = authClient.getAuthorizedUser(authToken);
        if (userInfo == null || (userInfo.containsKey("sub") && !userInfo.get("sub").equals(username))) {
            log.error(methodName + "authorization header found invalid {}", HttpStatus.UNAUTHORIZED);
            serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.DISABLE_MFA_INVALID_TOKEN);
            auditLogService.addLog(null, null, null, UserAction.MFA_DISABLE, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }

        Map<String,String>  requiredFields = new HashMap<String, String>();
        requiredFields.put("realm", realm);
        requiredFields.put("userId", username);
        requiredFields.put("type", type);
        ResponseEntity<?> response = ControllerUtils.validateParameters(methodName, requiredFields);
        if (response != null)
            return response;

        boolean isTypeValid = false;

        // As in registration, the type is upper-cased and must be HOTP, TOTP or PUSH, and the
        // upper-cased value is what the service receives. Example: ?type=push deletes by "PUSH",
        // while ?type=u2f is refused with 400 INVALID_MFA_TYPE and an audit entry.
        type = type.toUpperCase();
        String [] validTypes = {"HOTP", "TOTP", "PUSH"};
        List<String> list = Arrays.asList(validTypes);
        if(list.contains(type))
            isTypeValid = true;
        log.info(methodName + "Validation MFA of type {} is {} ", type, isTypeValid);

        if (!isTypeValid) {
            log.error(methodName + "Deleting MFA of type {} has failed as the type is invalid", type);
            serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.INVALID_MFA_TYPE);
            auditLogService.addLog(null, username, null, UserAction.MFA_DELETE_BY_MFA_TYPE,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }

        // The service arguments run realm, username, type.
        ServiceResponse<?> servResponse =
                mfaServices.deleteUserMFATypeByType(realm, username, type);

        // Failures copy only the status and code from the service result. Success answers 200
        // DELETE_MFA_BY_MFA_TYPE and audits under MFA_DELETE_BY_MFA_TYPE.
        if(!servResponse.getHttpStatus().is2xxSuccessful()){
            log.error(methodName + "Deleting MFA for user: {} failed!", username);
            serviceResponse = new ServiceResponse<>(servResponse.getHttpStatus(), servResponse.getCode());
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }

        log.info(methodName + "Deleting MFA Type: {} for user: {} succeeded!", type, username);
        log.info(methodName + "ending...");

        serviceResponse = new ServiceResponse<>(HttpStatus.OK, StatusCode.DELETE_MFA_BY_MFA_TYPE);
        auditLogService.addLog(null, username, null, UserAction.MFA_DELETE_BY_MFA_TYPE,
                auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
        return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
    }

    /**
     * Lists the path user's enrollments in a realm, after the token and sub checks and a
     * required-value check on realm and userId.
     */
    @GetMapping("/{realm}/user/{userName}/device")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @ResponseBody
    public ResponseEntity<?> getMFAEnrollments(@RequestHeader("Authorization") String authToken,
                                                 @PathVariable(value = "realm") String realm,
                                                 @PathVariable(value = "userName") String username) {

        final String methodName = "getMFAEnrollments ::";

        log.info(methodName + "starting...");
        ServiceResponse<?> serviceResponse = null;
        // Token failures reuse DISABLE_MFA_INVALID_TOKEN and the MFA_DISABLE audit action, the
        // same as the delete routes.
        if (authToken == null) {
            log.error(methodName + "no authorization header found {}", HttpStatus.UNAUTHORIZED);
            serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.DISABLE_MFA_INVALID_TOKEN);
            auditLogService.addLog(null, null, null, UserAction.MFA_DISABLE, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }
        Map<?,?> userInfo = authClient.getAuthorizedUser(authToken);
        if (userInfo == null || (userInfo.containsKey("sub") && !userInfo.get("sub").equals(username))) {
            log.error(methodName + "authorization header found invalid {}", HttpStatus.UNAUTHORIZED);
            serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.DISABLE_MFA_INVALID_TOKEN);
            auditLogService.addLog(null, null, null, UserAction.MFA_DISABLE, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
        }

        Map<String,String>  requiredFields = new HashMap<String, String>();
        requiredFields.put("realm", realm);
        requiredFields.put("userId", username);
        ResponseEntity<?> response = ControllerUtils.validateParameters(methodName, requiredFields);
        if (response != null)
            return response;

        serviceResponse =
                mfaServices.getMFAEnrollments(realm, username);
        log.info(methodName + "MFAEnrollments fetched completely.");
        log.info(methodName + "ending...");
        // On 2xx the bare data is returned with the service's headers and status, so clients get
        // the enrollment payload without the envelope. Otherwise the whole service response is
        // returned with those headers.
        if(serviceResponse.getHttpStatus().is2xxSuccessful()){
            return new ResponseEntity(serviceResponse.getData(), serviceResponse.getHeaders() , serviceResponse.getHttpStatus());


        } else {
            return new ResponseEntity(serviceResponse, serviceResponse.getHeaders(), serviceResponse.getHttpStatus());
        }
    }
}
