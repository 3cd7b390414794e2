/*
 * Exposes three POST endpoints: one lists a user's devices, one removes one of the user's devices,
 * and one removes an account from a device. Each wraps a ServiceResponse in a ResponseEntity whose
 * HTTP status is taken from that response. The first two resolve the caller from the Authorization
 * header through AuthClient and pass the returned "sub" value to DeviceServices as the user key.
 * The third takes the username straight from the request body. Token failures are recorded through
 * AuditLogService with null identity fields, while payload and service failures are only logged.
 */
package net.veldevio.iv.mfa.controller;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;

import net.veldevio.iv.mfa.dto.AuditLogInfoText;
import net.veldevio.iv.mfa.dto.Device;
import net.veldevio.iv.mfa.dto.ServiceResponse;
import net.veldevio.iv.mfa.enums.ReqStatus;
import net.veldevio.iv.mfa.enums.UserAction;
import net.veldevio.iv.mfa.feign.AuthClient;
import net.veldevio.iv.mfa.services.AuditLogService;
import net.veldevio.iv.mfa.services.DeviceServices;
import net.veldevio.iv.mfa.utils.StatusCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/mfa/devices")
public class DeviceManagement {

	private Logger log = LoggerFactory.getLogger(DeviceManagement.class);

	@Autowired
	private DeviceServices deviceServices;

	/**
	 * Turns a raw Authorization header into a user-info map; a null map or a missing "sub" entry
	 * is treated as an invalid token.
	 */
	@Autowired
	private AuthClient authClient;

	@Autowired
	private AuditLogService auditLogService;

	/*
	 * Get list of devices for a specific user
	 */
	@PostMapping("/get")
	@Consumes("application/json")
	@Produces("application/json")
	@ResponseBody
	public ResponseEntity<ServiceResponse<? extends List<Device>>> getMyDevices(
			@RequestHeader(required = false, value = "Authorization") String authToken,
			@RequestBody(required = false) Map<String, Object> requestBody) {
		// Returns 401 if the header is missing, 401 if the token does not resolve to a subject,
		// 500 if the service returns nothing, and otherwise the service's own response and status.
		String methodName = "getMyDevices :: ";
		log.info(methodName + "starting...");

		// The header is checked before any remote call, so a missing token costs no AuthClient
		// request.
		if (authToken == null) {
			log.error(methodName + "no authorization header found {}", HttpStatus.UNAUTHORIZED);
			ServiceResponse<List<Device>> serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.PAYLOAD_INVALID);
			// No user details are known yet, so the audit entry gets nulls; its outcome flag is
			// whether this response's status string equals SUCCESS.
			auditLogService.addLog(null, null, null, UserAction.USER_DEVICE_GET,
					auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.USER_DEVICE, null),
					serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
			return new ResponseEntity<ServiceResponse<? extends List<Device>>>(serviceResponse,
					serviceResponse.getHttpStatus());
		}

		Map<String, Object> userInfo = authClient.getAuthorizedUser(authToken);
		if (userInfo == null || userInfo.get("sub") == null) {
			log.error(methodName + "authorization header found invalid {}", HttpStatus.UNAUTHORIZED);
			ServiceResponse<List<Device>> serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.GET_MY_DEVICES_AUTH_TOKEN_INVALID);
			auditLogService.addLog(null, null, null, UserAction.USER_DEVICE_GET,
					auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.USER_DEVICE, null),
					serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
			return new ResponseEntity<ServiceResponse<? extends List<Device>>>(serviceResponse,
					serviceResponse.getHttpStatus());
		}

		// The subject is cast to String, so a "sub" value that is not a string throws
		// ClassCastException.
		String sub = (String) userInfo.get("sub");

		ServiceResponse<List<Device>> userDeviceServiceResponse = deviceServices.getMyDevices(sub);

		// Only a null result is mapped to 500, and this branch writes no audit entry.
		if (userDeviceServiceResponse == null) {
			log.error(methodName + "failed to get the devices", HttpStatus.INTERNAL_SERVER_ERROR);
			ServiceResponse<List<Device>> serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR,
					StatusCode.GET_MY_DEVICES_FAIL);
			return new ResponseEntity<ServiceResponse<? extends List<Device>>>(serviceResponse,
					serviceResponse.getHttpStatus());
		}

		// A response without data is passed back unchanged with whatever status and code the
		// service set; the only difference from the success path below is the logging.
		if (userDeviceServiceResponse.getData() == null) {
			log.error(methodName + "failed to get the devices with reason {}", userDeviceServiceResponse);
			return new ResponseEntity<ServiceResponse<? extends List<Device>>>(userDeviceServiceResponse,
					userDeviceServiceResponse.getHttpStatus());
		}

		log.info(methodName + "ending...");

		return new ResponseEntity<ServiceResponse<? extends List<Device>>>(userDeviceServiceResponse,
				userDeviceServiceResponse.getHttpStatus());
	}

	/*
	 * Remove User device
	 */
	@PostMapping("/remove")
	@Consumes("application/json")
	@Produces("application/json")
	@ResponseBody
	public ResponseEntity<ServiceResponse<?>> removeMyDevice(
			@RequestHeader(required = false, value = "Authorization") String authToken,
			@RequestBody(required = false) Map<String, Object> requestBody) {
		// Follows the same flow as getMyDevices, with a deviceId check placed between the header
		// check and the AuthClient call.
		String methodName = "removeMyDevice :: ";
		log.info(methodName + "starting...");

		// The id is parsed from its string form, so 42 and "42" both give 42L; a key that is
		// present with a null or non-numeric value makes Long.valueOf throw NumberFormatException
		// before any check below (String.valueOf(null) yields "null").
		Long deviceId = requestBody == null ? null: requestBody.containsKey("deviceId")
				? Long.valueOf(String.valueOf(requestBody.get("deviceId"))) :null;

		// Auth token check
		if (authToken == null) {
			log.error(methodName + "no authorization header found {}", HttpStatus.UNAUTHORIZED);
			ServiceResponse<?> serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.PAYLOAD_INVALID);
			auditLogService.addLog(null, null, null, UserAction.USER_DEVICE_REMOVE,
					auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.USER_DEVICE, null),
					serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
			return new ResponseEntity<ServiceResponse<?>>(serviceResponse, serviceResponse.getHttpStatus());
		}

		// DeviceId payload check
		if (deviceId == null) {
			// A missing deviceId is rejected with 400 before the token is resolved, and this case
			// is not audited.
			log.info(methodName + "null not permitted for deviceId");
			ServiceResponse<?> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);
			return new ResponseEntity<ServiceResponse<?>>(serviceResponse, serviceResponse.getHttpStatus());
		}

		Map<String, Object> userInfo = authClient.getAuthorizedUser(authToken);
		if (userInfo == null || userInfo.get("sub") == null) {
			log.error(methodName + "authorization header found invalid {}", HttpStatus.UNAUTHORIZED);
			ServiceResponse<?> serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.REMOVE_MY_DEVICES_AUTH_TOKEN_INVALID);
			auditLogService.addLog(null, null, null, UserAction.USER_DEVICE_REMOVE,
					auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.USER_DEVICE, null),
					serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
			return new ResponseEntity<ServiceResponse<?>>(serviceResponse, serviceResponse.getHttpStatus());
		}

		String sub = (String) userInfo.get("sub");
		ServiceResponse<?> userDeviceServiceResponse = deviceServices.removeMyDevice(sub, deviceId);

		// A null service result becomes 500 with REMOVE_MY_DEVICES_FAIL; a result with null data
		// is returned as-is below.
		if (userDeviceServiceResponse == null) {
			log.error(methodName + "failed to validate the auth code", HttpStatus.INTERNAL_SERVER_ERROR);
			ServiceResponse<?> serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.REMOVE_MY_DEVICES_FAIL);
			return new ResponseEntity<ServiceResponse<?>>(serviceResponse, serviceResponse.getHttpStatus());
		}

		if (userDeviceServiceResponse.getData() == null) {
			log.error(methodName + "failed to validate the auth code with reason {}", userDeviceServiceResponse);
			return new ResponseEntity<ServiceResponse<?>>(userDeviceServiceResponse,
					userDeviceServiceResponse.getHttpStatus());
		}

		log.info(methodName + "ending...");
		return new ResponseEntity<ServiceResponse<?>>(userDeviceServiceResponse, userDeviceServiceResponse.getHttpStatus());
	}

	/*
	 * Remove user account from device
	 */
	@PostMapping("/remove-account")
	@Consumes("application/json")
	@Produces("application/json")
	@ResponseBody
	public ResponseEntity<ServiceResponse<?>> removeAccountFromDevice(
			@RequestBody(required = false) Map<String, Object> requestBody) {
		// This handler reads no Authorization header and writes no audit entries; the username
		// comes from the body and is passed on as given, possibly null.
		String methodName = "removeAccountFromDevice :: ";
		log.info(methodName + "starting...");

		// username and confidence are cast to String, so JSON values that are not strings, such as
		// numbers, throw ClassCastException.
		String username = requestBody != null && requestBody.containsKey("username") ? (String)requestBody.get("username"):null;
		// deviceId goes through Objects.toString, so numeric and string ids both become strings,
		// while an explicit JSON null stays null and is rejected below.
		String deviceId = requestBody != null && requestBody.containsKey("deviceId") ? Objects.toString(requestBody.get("deviceId"), null):null;
		String confidence = requestBody != null && requestBody.containsKey("confidence") ? (String)requestBody.get("confidence"):null;

		// DeviceId payload check
		if (deviceId == null) {
			// Only deviceId is required here; username and confidence may reach the service as
			// null.
			log.info(methodName + "null not permitted for deviceId");
			ServiceResponse<?> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);
			return new ResponseEntity<ServiceResponse<?>>(serviceResponse, serviceResponse.getHttpStatus());
		}

		ServiceResponse<?> userDeviceServiceResponse = deviceServices.removeAccountFromDevice(username, deviceId, confidence);

		// A null service result maps to 500 with the same failure code that removeMyDevice uses.
		if (userDeviceServiceResponse == null) {
			log.error(methodName + "failed to validate the auth code", HttpStatus.INTERNAL_SERVER_ERROR);
			ServiceResponse<?> serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.REMOVE_MY_DEVICES_FAIL);
			return new ResponseEntity<ServiceResponse<?>>(serviceResponse, serviceResponse.getHttpStatus());
		}

		// A result without data is returned unchanged, carrying the status the service chose.
		if (userDeviceServiceResponse.getData() == null) {
			log.error(methodName + "failed to validate the auth code with reason {}", userDeviceServiceResponse);
			return new ResponseEntity<ServiceResponse<?>>(userDeviceServiceResponse,
					userDeviceServiceResponse.getHttpStatus());
		}

		log.info(methodName + "ending...");
		return new ResponseEntity<ServiceResponse<?>>(userDeviceServiceResponse, userDeviceServiceResponse.getHttpStatus());
	}
}
