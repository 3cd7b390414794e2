/*
 * Checks that an approval sent from the mobile app came from the expected device and belongs to
 * the expected user or authentication request. When the confidence check is switched on by
 * configuration, each overload decrypts the app's confidence string through Cryptography, splits
 * it on "~~" and compares the parts with the caller's values; a decryption error or any mismatch
 * returns false. Both overloads then fetch matching devices through DatabaseClient and return true
 * only if one device has the given global id and belongs to the expected user name. With the check
 * switched off, only that database lookup decides the result.
 */
package net.veldevio.iv.mfa.utils;

import java.util.List;
import java.util.Objects;

import net.veldevio.iv.mfa.dto.DBRequest;
import net.veldevio.iv.mfa.dto.DBResponse;
import net.veldevio.iv.mfa.dto.Device;
import net.veldevio.iv.mfa.dto.MFAAuthReq;
import net.veldevio.iv.mfa.enums.MFAAuthReqStatus;
import net.veldevio.iv.mfa.feign.DatabaseClient;
import net.veldevio.iv.mfa.security.Cryptography;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/***
 * This class is used to verify the confidence provided via mobile app
 * 
 *
 */
@Component
public class Confidence {

	private Logger log = LoggerFactory.getLogger(Confidence.class);

	@Autowired
	private Cryptography cryptography;

	@Autowired
	private DatabaseClient databaseClient;

	/***
	 * Determines if security checks have been enabled. if not, no check is
	 * performed.
	 */
	@Value("${io.mfa.security.rsa.confidence.status}")
	private boolean isConfidenceEnabled;


	/**
	 * Checks a confidence made for one authentication request. The decrypted text is read as
	 * "deviceId~~requestNo~~status": for example "d1~~R7~~S" passes only if getStatus("S") returns
	 * mfaAuthReqStatus, R7 equals authRequest's request number and d1 equals deviceId. After that,
	 * the device with that global id must belong to authRequest's user.
	 */
	public boolean confirmConfidenceLevel(MFAAuthReq authRequest, String deviceId, MFAAuthReqStatus mfaAuthReqStatus,
			String encConfidence) {
		String methodName = "confirmConfidenceLevel :: ";
		
			if (this.isConfidenceEnabled) {
				
				String confidence;

				// decrypt the confidence
				try {
					// Any decryption failure is treated as a rejected confidence, not as an error
					// for the caller.
					confidence = cryptography.decrypt(encConfidence);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}

				// Parts after the third are ignored. Fewer than three parts make the array
				// indexing throw out of this method, because these lines sit outside the try
				// blocks.
				String[] confArray = confidence.split("~~");
				String confDeviceId = confArray[0];
				String confReqNo = confArray[1];
				String conReqStatusStr = confArray[2];

				try {
					// Any exception from getStatus is caught below and counts as a mismatch. Enum
					// constants can be compared by identity.
					MFAAuthReqStatus conReqStatus = MFAAuthReqStatus.getStatus(conReqStatusStr);

					if (conReqStatus != mfaAuthReqStatus) {
						return false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}

				// check request number is same as in the auth request
				if (!confReqNo.equals(authRequest.getMfaAuthReqNo())) {
					return false;
				}

				// check device id is same
				if (!deviceId.equals(confDeviceId)) {
					return false;
				}

			}
			// confidence level satisfies
			DBRequest<Device> findUserDevice = new DBRequest<Device>();
			findUserDevice.setCrudOperation("GET_ALL");
			findUserDevice.setFindByKey("globalId");
			findUserDevice.setFindByValue(deviceId);

			log.info(methodName + "data get object findUserDevice {}", findUserDevice);

			ResponseEntity<DBResponse<List<Device>>> userDeviceResponseEntity = this.databaseClient
					.multipleUserDeviceCRUD(findUserDevice);

			log.info(methodName + "db operation completed with response {}", userDeviceResponseEntity);

			// A null response, body or list counts as device not found. An empty list instead
			// falls through to the loop and yields false.
			if (userDeviceResponseEntity == null || userDeviceResponseEntity.getBody() == null
					|| userDeviceResponseEntity.getBody().getDataObject() == null) {
				log.error(methodName + "user device not found");
				return false;

			} else {
				boolean isSameUser = false;
				for (Device device : userDeviceResponseEntity.getBody().getDataObject()) {
					// The loop does not stop at the first hit, so the result is true if any
					// returned device matches both the id and the user name. Objects.equals
					// accepts a null on either side.
					if (Objects.equals(device.getGlobalId(), deviceId)
							&& Objects.equals(device.getUser().getUserName(), authRequest.getUser().getUserName())) {
						isSameUser = true;
					}
				}

				return isSameUser;
			}

	}

	/**
	 * Checks a confidence made for a user rather than for a request. The decrypted text is read as
	 * "deviceId~~userName", and devices are then fetched by user name instead of global id.
	 */
	public boolean confirmConfidenceLevel(String userName, String deviceId, String encConfidence) {
		String methodName = "confirmConfidenceLevel :: ";
		
			if (this.isConfidenceEnabled) {
				
				String confidence;

				// decrypt the confidence
				try {
					confidence = cryptography.decrypt(encConfidence);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}

				// Fewer than two parts make the indexing throw, because this code is outside the
				// try block.
				String[] confArray = confidence.split("~~");
				String confDeviceId = confArray[0];
				String confUsername = confArray[1];

				// check user name is same
				if (!userName.equals(confUsername)) {
					return false;
				}

				// check device id is same
				if (!deviceId.equals(confDeviceId)) {
					return false;
				}

			}
			// confidence level satisfies
			DBRequest<Device> findUserDevice = new DBRequest<Device>();
			findUserDevice.setCrudOperation("GET_ALL");
			findUserDevice.setFindByKey("userName");
			findUserDevice.setFindByValue(userName);

			log.info(methodName + "data get object findUserDevice {}", findUserDevice);

			ResponseEntity<DBResponse<List<Device>>> userDeviceResponseEntity = this.databaseClient
					.multipleUserDeviceCRUD(findUserDevice);

			if (userDeviceResponseEntity == null || userDeviceResponseEntity.getBody() == null
					|| userDeviceResponseEntity.getBody().getDataObject() == null) {
				log.error(methodName + "user device not found");
				return false;

			} else {
				boolean isSameUser = false;
				for (Device device : userDeviceResponseEntity.getBody().getDataObject()) {
					if (Objects.equals(device.getGlobalId(), deviceId)
							&& Objects.equals(device.getUser().getUserName(), userName)) {
						isSameUser = true;
					}
				}

				return isSameUser;
			}

	}

}
