/*
 * Provides static helpers that build a DBRequest and send it to one of DatabaseClient's CRUD
 * endpoints, logging both the request and the response. A request carries an operation name
 * ("GET", "GET_ALL", "DELETE" or "UPDATE") together with a key and value, a filter map, or a data
 * object. Single-record calls return the ResponseEntity unchanged, so callers must null-check it
 * and its body. The two list lookups unwrap the response to the list itself or to null. The status
 * changers modify the DTO they are given before sending it.
 */
package net.veldevio.iv.mfa.utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.veldevio.iv.mfa.dto.DBRequest;
import net.veldevio.iv.mfa.dto.DBResponse;
import net.veldevio.iv.mfa.dto.MFAAuthReq;
import net.veldevio.iv.mfa.dto.MFAEnrollment;
import net.veldevio.iv.mfa.dto.User;
import net.veldevio.iv.mfa.enums.MFAAuthReqStatus;
import net.veldevio.iv.mfa.enums.MFAConfigReqStatus;
import net.veldevio.iv.mfa.feign.DatabaseClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;

public class DbHelper {
	private static Logger log = LoggerFactory.getLogger(DbHelper.class);

	/**
	 * Sends a GET on the user endpoint, keyed by userName.
	 */
	public static ResponseEntity<DBResponse<User>> findUserInDB(DatabaseClient databaseClient, String username) {
		String methodName = "DbHelper.findUserInDB ::";
		log.info(methodName + "username {}", username);
		DBRequest<User> userDBRequest = new DBRequest<User>();
		userDBRequest.setCrudOperation("GET");
		userDBRequest.setFindByKey("userName");
		userDBRequest.setFindByValue(username);
		log.info(methodName + "db request object MFAEnrollment {}", userDBRequest);

		ResponseEntity<DBResponse<User>> userResponseEntity = databaseClient.userCRUD(userDBRequest);
		log.info(methodName + "db operation completed with response {}", userResponseEntity);
		log.info(methodName + "ending...");

		return userResponseEntity;
	}
	
	
	/**
	 * Sends a GET on the auth-request endpoint, keyed by the request number.
	 */
	public static ResponseEntity<DBResponse<MFAAuthReq>> retrieveMFAAuthRequest(DatabaseClient databaseClient,
			String authRequestNo) {
		String methodName = "retrieveMFAAuthRequest ::";
		DBRequest<MFAAuthReq> mfaAuthReqDBRequest = new DBRequest<MFAAuthReq>();
		mfaAuthReqDBRequest.setCrudOperation("GET");
		mfaAuthReqDBRequest.setFindByKey("mfaAuthReqNo");
		mfaAuthReqDBRequest.setFindByValue(authRequestNo);
		log.info(methodName + "db request object mfaAuthReqDBRequest {}", mfaAuthReqDBRequest);
		ResponseEntity<DBResponse<MFAAuthReq>> mfaAuthReqResponseEntity = databaseClient
				.mfaAuthReqCRUD(mfaAuthReqDBRequest);
		log.info(methodName + "db operation completed with response {}", mfaAuthReqResponseEntity);
		log.info(methodName + "ending...");
		return mfaAuthReqResponseEntity;
	}
	
	/**
	 * Fetches every enrollment of a user. The id is sent as a decimal string, so 42 becomes "42".
	 */
	public static List<MFAEnrollment> retrieveMFAEnrollments(DatabaseClient databaseClient, long userId) {
		String methodName = "retrieveMFAEnrollments ::";
		DBRequest<MFAEnrollment> findMFAEnrollment = new DBRequest<MFAEnrollment>();
		findMFAEnrollment.setCrudOperation("GET_ALL");
		findMFAEnrollment.setFindByKey("userId");
		findMFAEnrollment.setFindByValue(Long.toString(userId));

		log.info(methodName + "data get object findUserDevice {}", findMFAEnrollment);

		ResponseEntity<DBResponse<List<MFAEnrollment>>> mfaEnrollmentListResponseEntity = databaseClient
				.multipleMFAEnrollmentCRUD(findMFAEnrollment);

		log.info(methodName + "db operation completed with response {}", mfaEnrollmentListResponseEntity);

		// Returns null when the response, its body or its list is missing. An empty list is
		// returned as it is, so callers must handle both cases.
		return (mfaEnrollmentListResponseEntity == null || mfaEnrollmentListResponseEntity.getBody() == null
				|| mfaEnrollmentListResponseEntity.getBody().getDataObject() == null) ? null
						: mfaEnrollmentListResponseEntity.getBody().getDataObject();
	}
	
	/**
	 * Sends a DELETE for one enrollment, keyed by its id.
	 */
	public static ResponseEntity<DBResponse<MFAEnrollment>> deleteEnrollementById(DatabaseClient databaseClient,
			String mfaEnrollmentId) {
		String methodName = "DbHelper.deleteEnrollementById ::";
		DBRequest<MFAEnrollment> dbRequest = new DBRequest<MFAEnrollment>();
		dbRequest.setCrudOperation("DELETE");
		dbRequest.setFindByKey("mfaEnrollmentId");
		dbRequest.setFindByValue(mfaEnrollmentId);
		log.info(methodName + "db request object MFAEnrollment {}", dbRequest);

		ResponseEntity<DBResponse<MFAEnrollment>> mfaConfigReqResponseEntity = databaseClient.mfaEnrollmentCRUD(dbRequest);

		log.info(methodName + "db operation completed with response {}", mfaConfigReqResponseEntity);
		log.info(methodName + "ending...");

		return mfaConfigReqResponseEntity;
	}

	/**
	 * Deletes by the compound key "userIdAndMfaType". findByValue is left empty because the
	 * criteria go in the filter map: for userId 42 and type X the map holds
	 * {"userId":"42","mfaType":X}.
	 */
	public static ResponseEntity<DBResponse<MFAEnrollment>> deleteEnrollementByUserIdAndMFAType(DatabaseClient databaseClient,
			long userId, String mfaType) {
		String methodName = "DbHelper.deleteEnrollementByUserIdAndMFAType ::";
		Map<String, Object> filerMap = new HashMap<String, Object>();
		filerMap.put("userId", Long.toString(userId));
		filerMap.put("mfaType", mfaType);

		DBRequest<MFAEnrollment> dbRequest = new DBRequest<MFAEnrollment>();
		dbRequest.setCrudOperation("DELETE");
		dbRequest.setFindByKey("userIdAndMfaType");
		dbRequest.setFindByValue("");
		dbRequest.setFilerMap(filerMap);
		log.info(methodName + "db request object MFAEnrollment {}", dbRequest);

		ResponseEntity<DBResponse<MFAEnrollment>> mfaConfigReqResponseEntity = databaseClient.mfaEnrollmentCRUD(dbRequest);

		log.info(methodName + "db operation completed with response {}", mfaConfigReqResponseEntity);
		log.info(methodName + "ending...");

		return mfaConfigReqResponseEntity;
	}

	/**
	 * Uses the same compound key and filter map as the delete above, but with GET_ALL, so it
	 * returns the rows that such a delete would target. Missing data gives null, just as in
	 * retrieveMFAEnrollments.
	 */
	public static List<MFAEnrollment> findEnrollementsByUserIdAndMFAType(DatabaseClient databaseClient, long userId,
			String mfaType) {
		String methodName = "DbHelper.findEnrollementsByUserIdAndMFAType ::";
		Map<String, Object> filerMap = new HashMap<String, Object>();
		filerMap.put("userId", Long.toString(userId));
		filerMap.put("mfaType", mfaType);

		DBRequest<MFAEnrollment> dbRequest = new DBRequest<MFAEnrollment>();
		dbRequest.setCrudOperation("GET_ALL");
		dbRequest.setFindByKey("userIdAndMfaType");
		dbRequest.setFindByValue("");
		dbRequest.setFilerMap(filerMap);
		log.info(methodName + "db request object MFAEnrollment {}", dbRequest);

		ResponseEntity<DBResponse<List<MFAEnrollment>>> mfaEnrollmentListResponseEntity = databaseClient
				.multipleMFAEnrollmentCRUD(dbRequest);

		log.info(methodName + "db operation completed with response {}", mfaEnrollmentListResponseEntity);
		log.info(methodName + "ending...");

		return (mfaEnrollmentListResponseEntity == null || mfaEnrollmentListResponseEntity.getBody() == null
				|| mfaEnrollmentListResponseEntity.getBody().getDataObject() == null) ? null
						: mfaEnrollmentListResponseEntity.getBody().getDataObject();
	}
	
	/**
	 * Changes the caller's mfaAuthReq in place, setting the new status and an updatedOn of now
	 * before the UPDATE is sent. The caller's object keeps these values even if the database call
	 * fails.
	 */
	public static ResponseEntity<DBResponse<MFAAuthReq>> changeAuthRequestStatus( DatabaseClient databaseClient, 
			MFAAuthReq mfaAuthReq, MFAAuthReqStatus mfaAuthReqStatus) {

		String methodName = ":: changeAuthRequestStatus -- ";

		// No find key is set. The request carries only the operation and the changed data object.
		DBRequest<MFAAuthReq> mfaAuthReqDBRequest = new DBRequest<MFAAuthReq>();
		mfaAuthReqDBRequest.setCrudOperation("UPDATE");
		mfaAuthReq.setMfaAuthReqStatus(mfaAuthReqStatus);
		mfaAuthReq.setUpdatedOn(Calendar.getInstance().getTime());
		mfaAuthReqDBRequest.setDataObject(mfaAuthReq);
		log.info(methodName + "db request object mfaAuthReqDBRequest {}", mfaAuthReqDBRequest);
		ResponseEntity<DBResponse<MFAAuthReq>> mfaAuthReqResponseEntity = databaseClient
				.mfaAuthReqCRUD(mfaAuthReqDBRequest);
		log.info(methodName + "db operation completed with response {}", mfaAuthReqResponseEntity);

		return mfaAuthReqResponseEntity;
	}
	
	/**
	 * Changes the caller's enrollment in place and sends it as an UPDATE. Unlike
	 * changeAuthRequestStatus, it sets no timestamp.
	 */
	public static ResponseEntity<DBResponse<MFAEnrollment>> changeMFAEnrollmentStatus( DatabaseClient databaseClient,
			MFAEnrollment mfaEnrollment, MFAConfigReqStatus mfaConfigReqStatus) {

		String methodName = ":: changeMFAEnrollmentStatus -- ";
		
		mfaEnrollment.setMfaConfigReqStatus(mfaConfigReqStatus);
		
		DBRequest<MFAEnrollment> dbRequest = new DBRequest<MFAEnrollment>();
		dbRequest.setDataObject(mfaEnrollment);
		dbRequest.setCrudOperation("UPDATE");

		ResponseEntity<DBResponse<MFAEnrollment>> mfaEnrollmentResponseEntitiy = databaseClient.mfaEnrollmentCRUD(dbRequest);

		log.info(methodName + "db operation completed with response {}", mfaEnrollmentResponseEntitiy);

		return mfaEnrollmentResponseEntitiy;
	}
	
	/**
	 * Sends a GET for one enrollment, keyed by its id.
	 */
	public static ResponseEntity<DBResponse<MFAEnrollment>> retrieveMFAEnrollment(DatabaseClient databaseClient, String mfaId) {
		String methodName = "DbHelper.retrieveMFAEnrollment ::";
		DBRequest<MFAEnrollment> dbRequest = new DBRequest<MFAEnrollment>();
		dbRequest.setCrudOperation("GET");
		dbRequest.setFindByKey("mfaEnrollmentId");
		dbRequest.setFindByValue(mfaId);
		log.info(methodName + "db request object MFAEnrollment {}", dbRequest);
		ResponseEntity<DBResponse<MFAEnrollment>> mfaEnrollmentEntity = databaseClient.mfaEnrollmentCRUD(dbRequest);
		log.info(methodName + "db operation completed with response {}", mfaEnrollmentEntity);
		log.info(methodName + "ending...");
		return mfaEnrollmentEntity;
	}
	
	
}
