/*
 * Lists a user's registered devices, removes one device by its numeric id, and removes a user's
 * account from a device found by its global id. Each public method follows the same flow: check
 * the arguments, load the user through the database client, load the device or devices, run any
 * delete calls, then write one audit entry and return a ServiceResponse carrying an HTTP status
 * and a StatusCode. The instance keeps no per-request state in its fields. Each database result is
 * passed straight from one call to the next inside a single method. Every path after the first
 * argument check writes an audit entry before it returns.
 */
package net.veldevio.iv.mfa.services.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.veldevio.iv.mfa.dto.AuditLogInfoText;
import net.veldevio.iv.mfa.dto.DBRequest;
import net.veldevio.iv.mfa.dto.DBResponse;
import net.veldevio.iv.mfa.dto.Device;
import net.veldevio.iv.mfa.dto.MFAAuthReq;
import net.veldevio.iv.mfa.dto.ServiceResponse;
import net.veldevio.iv.mfa.dto.User;
import net.veldevio.iv.mfa.enums.ReqStatus;
import net.veldevio.iv.mfa.enums.UserAction;
import net.veldevio.iv.mfa.feign.DatabaseClient;
import net.veldevio.iv.mfa.services.AuditLogService;
import net.veldevio.iv.mfa.services.DeviceServices;
import net.veldevio.iv.mfa.utils.Confidence;
import net.veldevio.iv.mfa.utils.StatusCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * Spring service bean. Its only fields are the logger and three injected collaborators, so one
 * instance can serve concurrent calls without shared mutable request state.
 */
@Service
public class DeviceServicesImpl implements DeviceServices {

    private Logger log = LoggerFactory.getLogger(DeviceServicesImpl.class);

    /**
     * Client for every user, device and MFA enrollment CRUD call in this class. Each call takes a
     * DBRequest with an operation name and lookup key, and returns a ResponseEntity wrapping a
     * DBResponse.
     */
    @Autowired
    private DatabaseClient databaseClient;

    /**
     * Receives one audit record per handled request, except when the arguments fail the initial
     * null check.
     */
    @Autowired
    private AuditLogService auditLogService;

    /**
     * Used only by removeAccountFromDevice, to check the caller-supplied confidence string before
     * any database access.
     */
    @Autowired
    private Confidence confidence;

    /**
     * Resolves the user by the "sub" key, then fetches all devices whose userId matches that
     * user's id. Status codes: 400 for a null name, 404 with USER_INVALID if the user is missing
     * or has no MFA attributes, 404 with FAIL if the device list is absent, and 200 with the
     * device list otherwise.
     */
    @Override
    public ServiceResponse<List<Device>> getMyDevices(String userName) {
        String methodName = "getMyDevices :: ";
        log.info(methodName + "starting...");
        ServiceResponse<List<Device>> serviceResponse = null;
        // Returns without writing an audit entry, because there is no user name to record.
        if (null == userName) {
            log.error(methodName + "null not permitted for user");
            serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);
            return serviceResponse;
        }
        log.info(methodName + "userName {}", userName);
        //Prepare Db Request Object
        DBRequest<User> userDBRequest = new DBRequest<>();
        // A GET with key "sub" asks the database service for a single user whose sub value equals
        // the given name.
        userDBRequest.setCrudOperation("GET");
        userDBRequest.setFindByKey("sub");
        userDBRequest.setFindByValue(userName);
        log.info(methodName + "db request object MFAEnrollment {}", userDBRequest);
        ResponseEntity<DBResponse<User>> userResponseEntity = databaseClient.userCRUD(userDBRequest);
        log.info(methodName + "db operation completed with response {}", userResponseEntity);
        // The user counts as found only if the response is HTTP 200, has a body and data object,
        // and that user has non-null MFA attributes. A stored user without MFA attributes takes
        // the USER_INVALID branch.
        if (null != userResponseEntity && userResponseEntity.getStatusCode() == HttpStatus.OK && null != userResponseEntity.getBody() && null != userResponseEntity.getBody().getDataObject() && null != userResponseEntity.getBody().getDataObject().getMfaAttributes()) {
            User user = userResponseEntity.getBody().getDataObject();
            DBRequest<Device> findUserDevice = new DBRequest<>();
            findUserDevice.setCrudOperation("GET_ALL");
            findUserDevice.setFindByKey("userId");
            // The numeric user id becomes the lookup value by string concatenation, so id 42 is
            // sent as "42".
            findUserDevice.setFindByValue(user.getUserId() + "");
            log.info(methodName + "data get object findUserDevice {}", findUserDevice);
            ResponseEntity<DBResponse<List<Device>>> userDeviceResponseEntity = databaseClient.multipleUserDeviceCRUD(findUserDevice);
            log.info(methodName + "db operation completed with response {}", userDeviceResponseEntity);
            // An empty but non-null list passes this check, so a user with no devices gets 200
            // with an empty list, not 404.
            if (null != userDeviceResponseEntity && null != userDeviceResponseEntity.getBody() && null != userDeviceResponseEntity.getBody().getDataObject()) {
                log.info(methodName + "ending...");
                serviceResponse = new ServiceResponse<>(HttpStatus.OK, StatusCode.GET_MY_DEVICES_SUCCESS);
                // The audit success flag is computed by comparing the response status with the
                // string form of ReqStatus.SUCCESS. The same comparison is used for every audit
                // entry in this class.
                auditLogService.addLog(
                        user.getUserId(),
                        user.getUserName(),
                        user.getEmail(),
                        UserAction.USER_DEVICE_GET,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.USER_DEVICE, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
                // Clears the nested user on each device before the list is returned, so the caller
                // receives device data without the owning user object. This runs after the audit
                // call, which uses only the separately loaded user.
                for (Device device : userDeviceResponseEntity.getBody().getDataObject()) {
                    device.setUser(null);
                }
                serviceResponse.setData(userDeviceResponseEntity.getBody().getDataObject());
                return serviceResponse;
            } else {
                log.error(methodName + "failed to get user devices");
                serviceResponse = new ServiceResponse<>(HttpStatus.NOT_FOUND, StatusCode.GET_MY_DEVICES_FAIL);
                auditLogService.addLog(
                        user.getUserId(),
                        user.getUserName(),
                        user.getEmail(),
                        UserAction.USER_DEVICE_GET,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.USER_DEVICE, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
                return serviceResponse;
            }
        } else {
            // Covers every failure of the user lookup at once: no response, non-200 status, empty
            // body, no user, or no MFA attributes.
            log.error(methodName + "user with userName {} is not available in the system", userName);
            serviceResponse = new ServiceResponse<>(HttpStatus.NOT_FOUND, StatusCode.GET_MY_DEVICES_USER_INVALID);
            // No user record is available here, so the audit entry carries only the supplied name,
            // with null id and email.
            auditLogService.addLog(
                    null,
                    userName,
                    null,
                    UserAction.USER_DEVICE_GET,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.USER_DEVICE, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return serviceResponse;
        }
    }

    /**
     * Deletes a device only if it belongs to the named user. The MFA enrollment for that user and
     * device is deleted first, then the device itself, and the method stops at the first delete
     * that does not return HTTP 200.
     */
    @Override
    public ServiceResponse<?> removeMyDevice(String userName, Long deviceId) {
        String methodName = "removeMyDevice :: ";
        log.info(methodName + "starting...");
        ServiceResponse<List<Device>> serviceResponse = null;
        // Both arguments are required. The later deviceId + "" conversion therefore never produces
        // the text "null".
        if (null == userName || null == deviceId) {
            log.error(methodName + "null not permitted for user & deviceId");
            serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);
            return serviceResponse;
        }
        log.info(methodName + "userName {}", userName);
        //Prepare Db Request Object
        DBRequest<User> userDBRequest = new DBRequest<>();
        userDBRequest.setCrudOperation("GET");
        userDBRequest.setFindByKey("sub");
        userDBRequest.setFindByValue(userName);
        log.info(methodName + "db request object MFAEnrollment {}", userDBRequest);
        ResponseEntity<DBResponse<User>> userResponseEntity = databaseClient.userCRUD(userDBRequest);
        log.info(methodName + "db operation completed with response {}", userResponseEntity);
        if (null != userResponseEntity && userResponseEntity.getStatusCode() == HttpStatus.OK && null != userResponseEntity.getBody() && null != userResponseEntity.getBody().getDataObject() && null != userResponseEntity.getBody().getDataObject().getMfaAttributes()) {
            User user = userResponseEntity.getBody().getDataObject();
            DBRequest<Device> findUserDevice = new DBRequest<>();
            // Single-device GET by primary key. For example, deviceId 7 is sent with key
            // "deviceId" and value "7".
            findUserDevice.setCrudOperation("GET");
            findUserDevice.setFindByKey("deviceId");
            findUserDevice.setFindByValue(deviceId + "");
            log.info(methodName + "data get object findUserDevice {}", findUserDevice);
            ResponseEntity<DBResponse<Device>> userDeviceResponseEntity = databaseClient.userDeviceCRUD(findUserDevice);
            log.info(methodName + "db operation completed with response {}", userDeviceResponseEntity);
            if (null != userDeviceResponseEntity && null != userDeviceResponseEntity.getBody() && null != userDeviceResponseEntity.getBody().getDataObject()) {
                // Ownership check. The device's owning user id must equal the looked-up user's id,
                // compared with Objects.equals so two boxed Long values are matched by value and
                // not by reference. A mismatch returns 409 with no deletion.
                if (!Objects.equals(userDeviceResponseEntity.getBody().getDataObject().getUser().getUserId(), userResponseEntity.getBody().getDataObject().getUserId())) {
                    log.error(methodName + "user not matched so can not remove the device requested.");
                    serviceResponse = new ServiceResponse<>(HttpStatus.CONFLICT, StatusCode.REMOVE_MY_DEVICES_USER_MISMATCHED);
                    auditLogService.addLog(
                            user.getUserId(),
                            user.getUserName(),
                            user.getEmail(),
                            UserAction.USER_DEVICE_REMOVE,
                            auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.USER_DEVICE, null),
                            serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
                    return serviceResponse;
                }
                // Filter map for the enrollment delete. Both ids are sent as strings, taken from
                // the fetched device, which the ownership check has just tied to this user.
                Map<String, Object> data = new HashMap<>();
                data.put("userId", userDeviceResponseEntity.getBody().getDataObject().getUser().getUserId() + "");
                data.put("deviceId", userDeviceResponseEntity.getBody().getDataObject().getDeviceId() + "");
                DBRequest deleteMfaEnrollment = new DBRequest();
                deleteMfaEnrollment.setCrudOperation("DELETE");
                deleteMfaEnrollment.setFilerMap(data);
                // The "userIdAnddeviceId" key tells the enrollment CRUD call to match on both
                // entries of the filter map, rather than on a single findBy value.
                deleteMfaEnrollment.setFindByKey("userIdAnddeviceId");
                log.info(methodName + "data delete object deleteMfaEnrollment {}", deleteMfaEnrollment);
                // The enrollment is removed before the device. If this call fails, the method
                // returns 500 and the device row is untouched.
                ResponseEntity enrollmentDeleteResponseEntity = databaseClient.mfaEnrollmentCRUD(deleteMfaEnrollment);
                if (enrollmentDeleteResponseEntity.getStatusCode() != HttpStatus.OK) {
                    log.error(methodName + "mfa enrollment deletion failed.");
                    serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.REMOVE_MY_DEVICES_FAIL);
                    auditLogService.addLog(
                            user.getUserId(),
                            user.getUserName(),
                            user.getEmail(),
                            UserAction.USER_DEVICE_REMOVE,
                            auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.USER_DEVICE, null),
                            serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
                    return serviceResponse;
                }
                // The request variable is reused for the device delete. The full fetched Device is
                // sent as the data object instead of a lookup key.
                findUserDevice = new DBRequest<>();
                findUserDevice.setCrudOperation("DELETE");
                findUserDevice.setDataObject(userDeviceResponseEntity.getBody().getDataObject());
                log.info(methodName + "data get object findUserDevice {}", findUserDevice);
                userDeviceResponseEntity = databaseClient.userDeviceCRUD(findUserDevice);
                log.info(methodName + "db operation completed with response {}", userDeviceResponseEntity);
                // A failure here returns 500 with REMOVE_MY_DEVICES_FAIL, while the MFA enrollment
                // deleted by the earlier call stays deleted.
                if (userDeviceResponseEntity.getStatusCode() != HttpStatus.OK) {
                    log.error(methodName + "user device deletion failed.");
                    serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.REMOVE_MY_DEVICES_FAIL);
                    auditLogService.addLog(
                            user.getUserId(),
                            user.getUserName(),
                            user.getEmail(),
                            UserAction.USER_DEVICE_REMOVE,
                            auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.USER_DEVICE, null),
                            serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
                    return serviceResponse;
                }
                // Reached only after both delete calls return HTTP 200.
                serviceResponse = new ServiceResponse<>(HttpStatus.OK, StatusCode.REMOVE_MY_DEVICES_SUCCESS);
                auditLogService.addLog(
                        user.getUserId(),
                        user.getUserName(),
                        user.getEmail(),
                        UserAction.USER_DEVICE_REMOVE,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.USER_DEVICE, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
                return serviceResponse;
            } else {
                log.error(methodName + "user device already registered.");
                // This branch is taken when the device lookup returns no response, no body, or no
                // device. The response is 404 with REMOVE_MY_DEVICES_NOTFOUND, and the audit entry
                // still records the resolved user.
                serviceResponse = new ServiceResponse<>(HttpStatus.NOT_FOUND, StatusCode.REMOVE_MY_DEVICES_NOTFOUND);
                auditLogService.addLog(
                        user.getUserId(),
                        user.getUserName(),
                        user.getEmail(),
                        UserAction.USER_DEVICE_REMOVE,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.USER_DEVICE, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
                return serviceResponse;
            }
        } else {
            log.error(methodName + "user with userName {} is not available in the system", userName);
            // Same user-lookup failure rule as in getMyDevices, including the MFA attributes
            // requirement, but with a REMOVE_MY_DEVICES status code.
            serviceResponse = new ServiceResponse<>(HttpStatus.NOT_FOUND, StatusCode.REMOVE_MY_DEVICES_USER_INVALID);
            auditLogService.addLog(
                    null,
                    userName,
                    null,
                    UserAction.USER_DEVICE_REMOVE,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.USER_DEVICE, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return serviceResponse;
        }
    }

    /**
     * Removes the named user's device record from a device identified by a global id string. A
     * device may hold records for several users, and only the record owned by this user is
     * deleted. No MFA enrollment delete is made here, and unlike the other methods a null user on
     * the device is not checked before use.
     */
    @Override
    public ServiceResponse<?> removeAccountFromDevice(String username, String deviceId, String confidenceStr) {
        String methodName = "removeAccountFromDevice :: ";
        log.info(methodName + "starting...");
        ServiceResponse<List<MFAAuthReq>> serviceResponse = null;
        if (null == username || null == deviceId) {
            log.error(methodName + "null not permitted for username & deviceId");
            serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);
            return serviceResponse;
        }
        // The confidence check runs before any database call. A failure returns 409 and never
        // reveals whether the user or device exists.
        if (!confidence.confirmConfidenceLevel(username, deviceId, confidenceStr)) {
            log.error(methodName + "confidence mismatched...");
            serviceResponse = new ServiceResponse<>(HttpStatus.CONFLICT, StatusCode.REMOVE_ACCOUNT_DEVICE_MISMATCHED);
            // On a confidence mismatch the audit entry has no user details. The criteria map with
            // "confidence" set to "MISMATCHED" is the only detail passed to the audit text
            // builder.
            Map<String, Object> criteria = new HashMap<String, Object>();
            criteria.put("confidence", "MISMATCHED");
            auditLogService.addLog(
                    null,
                    null,
                    null,
                    UserAction.USER_DEVICE_REMOVE_ACCOUNT,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.USER_DEVICE, criteria),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return serviceResponse;
        }
        log.info(methodName + "username {}", username);
        //Prepare Db Request Object
        DBRequest<User> userDBRequest = new DBRequest<>();
        userDBRequest.setCrudOperation("GET");
        // This lookup uses the "userName" key, where the other two methods use "sub". The found
        // check that follows does not require MFA attributes.
        userDBRequest.setFindByKey("userName");
        userDBRequest.setFindByValue(username);
        log.info(methodName + "db request object MFAEnrollment {}", userDBRequest);
        ResponseEntity<DBResponse<User>> userResponseEntity = databaseClient.userCRUD(userDBRequest);
        log.info(methodName + "db operation completed with response {}", userResponseEntity);
        if (null != userResponseEntity && userResponseEntity.getStatusCode() == HttpStatus.OK && null != userResponseEntity.getBody() && null != userResponseEntity.getBody().getDataObject()) {
            User user = userResponseEntity.getBody().getDataObject();
            DBRequest<Device> findUserDevice = new DBRequest<>();
            // GET_ALL by "globalId" can return device records for several users sharing the same
            // global id. The loop below picks the one belonging to this user.
            findUserDevice.setCrudOperation("GET_ALL");
            findUserDevice.setFindByKey("globalId");
            findUserDevice.setFindByValue(deviceId);
            log.info(methodName + "data get object findUserDevice {}", findUserDevice);
            ResponseEntity<DBResponse<List<Device>>> userDeviceResponseEntity = databaseClient.multipleUserDeviceCRUD(findUserDevice);
            log.info(methodName + "db operation completed with response {}", userDeviceResponseEntity);
            if (null != userDeviceResponseEntity && null != userDeviceResponseEntity.getBody() && null != userDeviceResponseEntity.getBody().getDataObject()) {
                List<Device> deviceList = userDeviceResponseEntity.getBody().getDataObject();
                Device toBeRemoved = null;
                // Takes the first record whose owning user id equals this user's id, and ignores
                // any later matches. For example, with records owned by users 5, 9 and 9, and a
                // caller id of 9, the second record is removed.
                for (Device device : deviceList) {
                    if (Objects.equals(device.getUser().getUserId(), user.getUserId())) {
                        toBeRemoved = device;
                        break;
                    }
                }
                // A device list with no record for this user, including an empty list, returns 404
                // with REMOVE_ACCOUNT_NOT_FOUND, the same code as when no list comes back at all.
                if (null == toBeRemoved) {
                    log.error(methodName + "user device found invalid.");
                    serviceResponse = new ServiceResponse<>(HttpStatus.NOT_FOUND, StatusCode.REMOVE_ACCOUNT_NOT_FOUND);
                    auditLogService.addLog(
                            user.getUserId(),
                            user.getUserName(),
                            user.getEmail(),
                            UserAction.USER_DEVICE_REMOVE_ACCOUNT,
                            auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.USER_DEVICE, null),
                            serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
                    return serviceResponse;
                }
                findUserDevice = new DBRequest<>();
                findUserDevice.setCrudOperation("DELETE");
                // The matched Device object is sent whole as the delete payload, as in
                // removeMyDevice.
                findUserDevice.setDataObject(toBeRemoved);
                log.info(methodName + "data get object findUserDevice {}", findUserDevice);
                ResponseEntity<DBResponse<Device>> removedDeviceResponseEntity = databaseClient.userDeviceCRUD(findUserDevice);
                log.info(methodName + "db operation completed with response {}", removedDeviceResponseEntity);
                // Only HTTP 200 counts as success. Any other status returns 500 with
                // REMOVE_ACCOUNT_FAIL.
                if (removedDeviceResponseEntity.getStatusCode() != HttpStatus.OK) {
                    log.error(methodName + "user device deletion failed.");
                    serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.REMOVE_ACCOUNT_FAIL);
                    auditLogService.addLog(
                            user.getUserId(),
                            user.getUserName(),
                            user.getEmail(),
                            UserAction.USER_DEVICE_REMOVE_ACCOUNT,
                            auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.USER_DEVICE, null),
                            serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
                    return serviceResponse;
                }
                serviceResponse = new ServiceResponse<>(HttpStatus.OK, StatusCode.REMOVE_ACCOUNT_SUCCESS);
                auditLogService.addLog(
                        user.getUserId(),
                        user.getUserName(),
                        user.getEmail(),
                        UserAction.USER_DEVICE_REMOVE_ACCOUNT,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.USER_DEVICE, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
                return serviceResponse;
            } else {
                log.error(methodName + "user device already registered.");
                // This is the branch for a missing response, body or device list. The response is
                // 404 with the same NOT_FOUND code used when no record matches the user.
                serviceResponse = new ServiceResponse<>(HttpStatus.NOT_FOUND, StatusCode.REMOVE_ACCOUNT_NOT_FOUND);
                auditLogService.addLog(
                        user.getUserId(),
                        user.getUserName(),
                        user.getEmail(),
                        UserAction.USER_DEVICE_REMOVE_ACCOUNT,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.USER_DEVICE, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
                return serviceResponse;
            }
        } else {
            log.error(methodName + "user with user info {} is not available in the system", username);
            // An unknown user name yields 401 rather than the 404 used by the other methods. The
            // audit entry omits even the supplied name.
            serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.REMOVE_ACCOUNT_INVALID_USER);
            auditLogService.addLog(
                    null,
                    null,
                    null,
                    UserAction.USER_DEVICE_REMOVE_ACCOUNT,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.USER_DEVICE, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return serviceResponse;
        }
    }
}
