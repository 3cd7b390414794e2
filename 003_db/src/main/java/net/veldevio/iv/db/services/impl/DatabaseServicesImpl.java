/*
 * Turns generic CRUD requests into persistence calls for users, devices, MFA enrollments and MFA
 * auth requests. Each public method follows the same path. It rejects a missing operation code and
 * resolves the code through CRUDOperations.getOperation. It converts the untyped payload into the
 * entity with Jackson, then dispatches on the operation to a Spring Data repository or to a query
 * built from the request's find-by key and value. For the input problems it checks, results and
 * error text come back inside a DBResponse rather than as exceptions. The class defaults to
 * read-only transactions, and each CRUD method opts into a writable one.
 */
package net.veldevio.iv.db.services.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import net.veldevio.iv.db.dto.DBRequest;
import net.veldevio.iv.db.dto.DBResponse;
import net.veldevio.iv.db.entity.Device;
import net.veldevio.iv.db.entity.MFAAuthReq;
import net.veldevio.iv.db.entity.MFAEnrollment;
import net.veldevio.iv.db.entity.User;
import net.veldevio.iv.db.enums.CRUDOperations;
import net.veldevio.iv.db.enums.MFAType;
import net.veldevio.iv.db.repo.MFAAuthReqRepository;
import net.veldevio.iv.db.repo.MFAEnrollmentRepository;
import net.veldevio.iv.db.repo.UserDeviceRepository;
import net.veldevio.iv.db.repo.UserRepository;
import net.veldevio.iv.db.services.DatabaseServices;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose injected repositories and entity manager are shared by every call; the
 * methods keep no state of their own between requests.
 */
@Service
@Transactional(readOnly = true)
public class DatabaseServicesImpl implements DatabaseServices {

	private Logger log = LoggerFactory.getLogger(DatabaseServicesImpl.class);

	@Autowired
	private UserDeviceRepository userDeviceRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private MFAEnrollmentRepository mfaEnrollmentRepository;
	
	@Autowired
	private MFAAuthReqRepository mfaAuthReqRepository;

	/**
	 * Container-managed entity manager used for the dynamic JPQL and native queries; it takes part
	 * in the transaction of whichever method calls it.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	// The find-by key is concatenated into JPQL, so only plain property names are accepted.
	private boolean isValidFieldName(String fieldName) {
		// Accepts a letter or underscore followed by letters, digits or underscores. For example,
		// "email" and "user_name" pass, while "user.id" or "email OR 1=1" fail. Null yields false,
		// so callers need no separate null check.
		return fieldName != null && fieldName.matches("[A-Za-z_][A-Za-z0-9_]*");
	}

	/**
	 * Handles INSERT, DELETE, UPDATE and GET for users; the entity, the saved result or the first
	 * match goes into the response's data object.
	 */
	@Override
	@Transactional(readOnly = false)
	public DBResponse<Object> userCRUD(DBRequest<User> dbRequest) {
		String methodName = ":: userCRUD --";
		log.info(methodName + "dbRequest {}", dbRequest);
		DBResponse<Object> dbResponse = new DBResponse<>();

		CRUDOperations crudOperations = null;
		// check if crud operation is present or not.
		if (dbRequest.getCrudOperation() == null) {
			dbResponse.setError("No any CRUD operation found.");
			return dbResponse;
		}

		// The payload is converted before the operation is resolved, so this runs for every
		// request, including GET, where the converted user is never used.
		User user = new ObjectMapper().convertValue(dbRequest.getDataObject(), User.class);

		User afterOperationObj = null;
		// check if the request action is valid.
		try {
			// Any exception from resolving the code becomes an error response with no data.
			crudOperations = CRUDOperations.getOperation(dbRequest.getCrudOperation());
		} catch (Exception e) {
			dbResponse.setError("Operation found invalid.");
			e.printStackTrace();
			return dbResponse;
		}

		assert crudOperations != null;
		switch (crudOperations) {
		case INSERT:
			// The response carries the instance returned by save, not the converted input.
			user.setCreatedOn(Calendar.getInstance().getTime());
			afterOperationObj = userRepository.save(user);
			dbResponse.setDataObject(afterOperationObj);
			break;

		case DELETE:

			// Delete works from the converted entity; on success the response has neither data nor
			// error.
			userRepository.delete(user);
			break;

		case UPDATE:
			user.setModifiedOn(Calendar.getInstance().getTime());
			afterOperationObj = userRepository.save(user);
			dbResponse.setDataObject(afterOperationObj);
			break;

		case GET:
			// The key "sub" matches the value against both the email and the user name.
			if ("sub".equals(dbRequest.getFindByKey())) {
				dbResponse.setDataObject(userRepository.findByEmailOrUserName(dbRequest.getFindByValue(), dbRequest.getFindByValue()));
			} else {
				if (!isValidFieldName(dbRequest.getFindByKey())) {
					dbResponse.setError("Invalid find by key.");
					return dbResponse;
				}
				// With key "email", this builds "SELECT obj FROM User obj WHERE obj.email =
				// :email". The named parameter reuses the key, which the identifier check keeps
				// valid.
				TypedQuery<User> query = entityManager
						.createQuery("SELECT obj FROM User obj WHERE obj." + dbRequest.getFindByKey() + " = :"+ dbRequest.getFindByKey(), User.class);
				query = query.setParameter(dbRequest.getFindByKey(), dbRequest.getFindByValue());
				List<User> allResults = query.getResultList();
				if (allResults.size() > 0) {
					// Only the first match is returned; with no match, the data object is
					// explicitly null.
					afterOperationObj = allResults.get(0);
				}
				dbResponse.setDataObject(afterOperationObj);
			}
			break;

		// Codes with no case here, such as UPDATE_ALL or GET_ALL, return a response with no data
		// and no error.
		default:
			break;
		}

		log.info(methodName + "dbResponse {}", dbResponse);
		return dbResponse;
	}

	/**
	 * Handles device requests. Each case converts the payload itself, because the target type
	 * differs between single devices and device lists.
	 */
	@Override
	@Transactional(readOnly = false)
	public DBResponse<Object> userDeviceCRUD(DBRequest dbRequest) {

		String methodName = ":: userDeviceCRUD --";

		log.info(methodName + "dbRequest {}", dbRequest);
		DBResponse<Object> dbResponse = new DBResponse<>();

		CRUDOperations crudOperations = null;
		TypedQuery<Device> query = null;

		// check if crud operation is present or not.
		if (dbRequest.getCrudOperation() == null) {
			dbResponse.setError("No any CRUD operation found.");
			return dbResponse;
		}

		// check if the request action is valid.
		try {
			crudOperations = CRUDOperations.getOperation(dbRequest.getCrudOperation());
		} catch (Exception e) {
			dbResponse.setError("Operation found invalid.");
			e.printStackTrace();
			return dbResponse;
		}

		assert crudOperations != null;
		switch (crudOperations) {
		case INSERT:
			Device afterOperationObj = null;
			Device device = new ObjectMapper().convertValue(dbRequest.getDataObject(), Device.class);
			device.setCreatedOn(Calendar.getInstance().getTime());
			afterOperationObj = userDeviceRepository.save(device);
			dbResponse.setDataObject(afterOperationObj);
			break;

		case DELETE:
			// Deleting by "userId" removes every device of that user. A null or non-numeric value
			// is caught and reported as a parse error.
			if (dbRequest.getFindByKey() != null && dbRequest.getFindByKey().equals("userId")) {
				Long userId = null;
				try {
					userId = Long.parseLong(dbRequest.getFindByValue());
				} catch (Exception e) {
					dbResponse.setError("Could not parse the userId");
					e.printStackTrace();
					return dbResponse;
				}
				userDeviceRepository.deleteAllByUser_UserId(userId);
			} else {
				// Any other key, including none, deletes the device described by the payload.
				Device delDevice = new ObjectMapper().convertValue(dbRequest.getDataObject(), Device.class);
				userDeviceRepository.delete(delDevice);
			}
			break;

		case UPDATE:
			Device afterUpdate = null;
			Device updateDevice = new ObjectMapper().convertValue(dbRequest.getDataObject(), Device.class);
			updateDevice.setUpdatedOn(Calendar.getInstance().getTime());
			afterUpdate = userDeviceRepository.save(updateDevice);
			dbResponse.setDataObject(afterUpdate);
			break;

		case GET:
			Device afterGetObj = null;
			if (!isValidFieldName(dbRequest.getFindByKey())) {
				dbResponse.setError("Invalid find by key.");
				return dbResponse;
			}
			query = entityManager.createQuery(
					"SELECT obj FROM Device obj WHERE obj." + dbRequest.getFindByKey() + " = :" + dbRequest.getFindByKey(), Device.class);
			// A "deviceId" value is bound as a Long rather than the raw string. Long.valueOf sits
			// outside any try, so a non-numeric value throws out of the method instead of setting
			// an error.
			if (dbRequest.getFindByKey().equals("deviceId")) {
				query = query.setParameter(dbRequest.getFindByKey(), Long.valueOf(dbRequest.getFindByValue()));
			} else {
				query = query.setParameter(dbRequest.getFindByKey(), dbRequest.getFindByValue());
			}
			List<Device> allResults = query.getResultList();
			// With no match, the data object is left unset and no error is reported.
			if (allResults.size() > 0) {
				afterGetObj = allResults.get(0);
				dbResponse.setDataObject(afterGetObj);
			}
			break;
			
		case UPDATE_ALL:
			Iterable<Device> afterUpdateAll = null;
			// The TypeReference keeps the element type, so the list holds Device objects rather
			// than generic maps.
			List<Device> deviceList = new ObjectMapper().convertValue(dbRequest.getDataObject(), new TypeReference<List<Device>>() {});
			for(Device deviceToUpdate : deviceList) {
				// Each device is stamped at its own loop step, so the timestamps can differ
				// slightly within one batch.
				deviceToUpdate.setUpdatedOn(Calendar.getInstance().getTime());
			}			
			afterUpdateAll = userDeviceRepository.saveAll(deviceList);
			dbResponse.setDataObject(afterUpdateAll);
			break;

		case GET_ALL:
			// "userId" and "userName" use repository finders across the user relation. Other keys
			// fall back to a generic equality query that returns every match, possibly an empty
			// list.
			if ("userId".equals(dbRequest.getFindByKey())) {
				Long userId = null;
				try {
					userId = Long.parseLong(dbRequest.getFindByValue());
				} catch (Exception e) {
					dbResponse.setError("Could not parse the userId");
					e.printStackTrace();
					return dbResponse;
				}
				dbResponse.setDataObject(userDeviceRepository.findByUserUserId(userId));
			} else if("userName".equals(dbRequest.getFindByKey())){
				dbResponse.setDataObject(userDeviceRepository.findByUserUserName(dbRequest.getFindByValue()));
			} else {
				if (!isValidFieldName(dbRequest.getFindByKey())) {
					dbResponse.setError("Invalid find by key.");
					return dbResponse;
				}
				query = entityManager.createQuery(
						"SELECT obj FROM Device obj WHERE obj." + dbRequest.getFindByKey() + " = :" + dbRequest.getFindByKey(), Device.class);
				query = query.setParameter(dbRequest.getFindByKey(), dbRequest.getFindByValue());
				dbResponse.setDataObject(query.getResultList());
			}
			break;

		default:
			break;
		}

		log.info(methodName + "dbResponse {}", dbResponse);
		return dbResponse;

	}

	/**
	 * Handles MFA enrollments, adding several delete and list variants keyed by user, device,
	 * enrollment id or MFA type.
	 */
	@Override
	@Transactional(readOnly = false)
	public DBResponse<Object> mfaEnrollmentCRUD(DBRequest<MFAEnrollment> dbRequest) {

		String methodName = ":: mfaEnrollmentCRUD --";
		log.info(methodName + "dbRequest {}", dbRequest);
		DBResponse<Object> dbResponse = new DBResponse<>();
		CRUDOperations crudOperations = null;
		// check if crud operation is present or not.
		if (dbRequest.getCrudOperation() == null) {
			dbResponse.setError("No any CRUD operation found.");
			return dbResponse;
		}

		MFAEnrollment mfaEnrollment = new ObjectMapper().convertValue(dbRequest.getDataObject(), MFAEnrollment.class);
		MFAEnrollment afterOperationObj = null;

        // check if the request action is valid.
		try {
			crudOperations = CRUDOperations.getOperation(dbRequest.getCrudOperation());
		} catch (Exception e) {
			dbResponse.setError("Operation found invalid.");
			e.printStackTrace();
			return dbResponse;
		}
		
		assert crudOperations != null;
		switch (crudOperations) {
		case INSERT:
			mfaEnrollment.setCreatedOn(Calendar.getInstance().getTime());
			afterOperationObj = mfaEnrollmentRepository.save(mfaEnrollment);
			dbResponse.setDataObject(afterOperationObj);
			break;

		case DELETE:
			if (dbRequest.getFindByKey() != null && dbRequest.getFindByKey().equals("userId")) {
				Long userId = null;
				try {
					userId = Long.parseLong(dbRequest.getFindByValue());
				} catch (Exception e) {
					dbResponse.setError("Could not parse the userId");
					e.printStackTrace();
					return dbResponse;
				}
				mfaEnrollmentRepository.deleteAllByUser_UserId(userId);
			} else if (dbRequest.getFindByKey() != null && dbRequest.getFindByKey().equals("userIdAnddeviceId")) {
				// Combined keys read their values from the filter map, not from findByValue. The
				// map needs at least two entries, e.g. {"userId":"7","deviceId":"3"}; with fewer,
				// nothing is deleted and no error is set.
				Map<String, Object> map = dbRequest.getFilerMap();
				if(map!=null && map.size() >=2) {
					Long userId = null;
					Long deviceId = null;
					try {
						// Values must be strings. A non-string value raises ClassCastException,
						// which this catch handles along with parse failures.
						userId = Long.parseLong((String) map.get("userId"));
						deviceId = Long.parseLong((String) map.get("deviceId"));
					} catch (Exception e) {
						dbResponse.setError("Could not parse the deviceId");
						e.printStackTrace();
						return dbResponse;
					}
					mfaEnrollmentRepository.deleteAllByUser_UserIdAndDevice_DeviceId(userId, deviceId);
				}
			} else if (dbRequest.getFindByKey() != null && dbRequest.getFindByKey().equals("mfaEnrollmentId")) {
				String mfaEnrollmentId = dbRequest.getFindByValue();
				// The enrollment id is passed through as a string without parsing.
				mfaEnrollmentRepository.deleteAllByMfaEnrollmentId(mfaEnrollmentId);
			} else if (dbRequest.getFindByKey() != null && dbRequest.getFindByKey().equals("userIdAndMfaType")) {
				Map<String, Object> map = dbRequest.getFilerMap();
				if(map!=null && map.size() >=2) {
					Long userId = null;
					MFAType mfaType = MFAType.UNKNOWN;
					try {
						userId = Long.parseLong((String) map.get("userId"));
						// The value must name an MFAType constant exactly. A missing entry becomes
						// the text "null" via String.valueOf and is rejected, so the UNKNOWN
						// default is never used for the delete.
						mfaType = MFAType.valueOf(String.valueOf(map.get("mfaType")));
					} catch (Exception e) {
						dbResponse.setError("Could not parse the userId or MFAType");
						e.printStackTrace();
						return dbResponse;
					}
					mfaEnrollmentRepository.deleteAllByUser_UserIdAndMfaType(userId, mfaType);
				}
			} else {
				// With no recognised key, the enrollment described by the payload is deleted.
				mfaEnrollmentRepository.delete(mfaEnrollment);
			}
			break;

		case UPDATE:
			mfaEnrollment.setUpdatedOn(Calendar.getInstance().getTime());
			afterOperationObj = mfaEnrollmentRepository.save(mfaEnrollment);
			dbResponse.setDataObject(afterOperationObj);
			break;

		case GET:
			if (!isValidFieldName(dbRequest.getFindByKey())) {
				dbResponse.setError("Invalid find by key.");
				return dbResponse;
			}
			TypedQuery<MFAEnrollment> query = entityManager.createQuery("SELECT obj FROM MFAEnrollment obj WHERE obj."
					+ dbRequest.getFindByKey() + " = :" + dbRequest.getFindByKey(), MFAEnrollment.class);
			query = query.setParameter(dbRequest.getFindByKey(), dbRequest.getFindByValue());
			List<MFAEnrollment> allResults = query.getResultList();
			// Only the first match is returned; with none, the data object stays unset.
			if (allResults.size() > 0) {
				afterOperationObj = allResults.get(0);
				dbResponse.setDataObject(afterOperationObj);
			}
			break;
			
		case GET_ALL:
			if ("userId".equals(dbRequest.getFindByKey())) {
				Long userId = null;
				try {
					userId = Long.parseLong(dbRequest.getFindByValue());
				} catch (Exception e) {
					dbResponse.setError("Could not parse the userId");
					e.printStackTrace();
					return dbResponse;
				}
				dbResponse.setDataObject(mfaEnrollmentRepository.findAllByUser_UserId(userId));
			} else if ("userIdAndMfaType".equals(dbRequest.getFindByKey())) {
				Map<String, Object> map = dbRequest.getFilerMap();
				// With fewer than two filter entries, the response carries neither data nor error.
				if(map!=null && map.size() >=2) {
					Long userId = null;
					MFAType mfaType = MFAType.UNKNOWN;
					try {
						userId = Long.parseLong((String) map.get("userId"));
						mfaType = MFAType.valueOf(String.valueOf(map.get("mfaType")));
					} catch (Exception e) {
						dbResponse.setError("Could not parse the userId or MFAType");
						e.printStackTrace();
						return dbResponse;
					}
					dbResponse.setDataObject(mfaEnrollmentRepository.findAllByUser_UserIdAndMfaType(userId, mfaType));
				}
			} else if ("userName".equals(dbRequest.getFindByKey())) {
				dbResponse.setDataObject(mfaEnrollmentRepository.findAllByUser_UserName(dbRequest.getFindByValue()));
			} else {
				if (!isValidFieldName(dbRequest.getFindByKey())) {
					dbResponse.setError("Invalid find by key.");
					return dbResponse;
				}
				// This reuses the query variable declared under GET. All switch cases share one
				// scope, and the assignment here makes the variable usable when the GET case has
				// not run.
				query = entityManager.createQuery("SELECT obj FROM MFAEnrollment obj WHERE obj."
						+ dbRequest.getFindByKey() + " = :" + dbRequest.getFindByKey(), MFAEnrollment.class);
				query = query.setParameter(dbRequest.getFindByKey(), dbRequest.getFindByValue());
				dbResponse.setDataObject(query.getResultList());
			}
			break;

		default:
			break;
		}
		
		log.info(methodName + "dbResponse {}", dbResponse);
		return dbResponse;

	}

	/**
	 * Handles MFA auth requests. GET by user id is paged and reports counts, while other GET keys
	 * return only the first match.
	 */
	@Override
	@Transactional(readOnly = false)
	public DBResponse<Object> mfaAuthReqCRUD(DBRequest<MFAAuthReq> dbRequest) {

		String methodName = ":: mfaAuthReqCRUD --";
		log.info(methodName + "dbRequest {}", dbRequest);
		DBResponse<Object> dbResponse = new DBResponse<>();
		CRUDOperations crudOperations = null;
		// check if crud operation is present or not.
		if (dbRequest.getCrudOperation() == null) {
			dbResponse.setError("No any CRUD operation found.");
			return dbResponse;
		}

		MFAAuthReq mfaAuthReq = new ObjectMapper().convertValue(dbRequest.getDataObject(), MFAAuthReq.class);
		MFAAuthReq afterOperationObj = null;

        // check if the request action is valid.
		try {
			crudOperations = CRUDOperations.getOperation(dbRequest.getCrudOperation());
		} catch (Exception e) {
			dbResponse.setError("Operation found invalid.");
			e.printStackTrace();
			return dbResponse;
		}

		assert crudOperations != null;
		switch (crudOperations) {
		
		case INSERT:
			mfaAuthReq.setCreatedOn(Calendar.getInstance().getTime());
			afterOperationObj = mfaAuthReqRepository.save(mfaAuthReq);
			dbResponse.setDataObject(afterOperationObj);
			break;

		case DELETE:
			if (dbRequest.getFindByKey() != null && dbRequest.getFindByKey().equals("userId")) {
				Long userId = null;
				try {
					userId = Long.parseLong(dbRequest.getFindByValue());
				} catch (Exception e) {
					dbResponse.setError("Could not parse the userId");
					e.printStackTrace();
					return dbResponse;
				}
				mfaAuthReqRepository.deleteAllByUser_UserId(userId);
			} else {
				mfaAuthReqRepository.delete(mfaAuthReq);
			}
			break;

		case UPDATE:
			mfaAuthReq.setUpdatedOn(Calendar.getInstance().getTime());
			afterOperationObj = mfaAuthReqRepository.save(mfaAuthReq);
			dbResponse.setDataObject(afterOperationObj);
			break;

		case GET:
			if ("userId".equals(dbRequest.getFindByKey())) {
				Long userId = null;
				try {
					userId = Long.parseLong(dbRequest.getFindByValue());
				} catch (Exception e) {
					dbResponse.setError("Could not parse the userId");
					e.printStackTrace();
					return dbResponse;
				}

				// The native query orders rows newest first by creation time, so paging walks from
				// the most recent request backwards.
				Query dataQuery = entityManager.createNativeQuery("SELECT * FROM mfa_auth_req  WHERE mfa_auth_req.user_id =:id ORDER By created_on DESC ", MFAAuthReq.class);
				dataQuery.setParameter("id", userId);

				Query countQuery = entityManager.createNativeQuery("SELECT COUNT(*) FROM mfa_auth_req  WHERE mfa_auth_req.user_id =:id");
				countQuery.setParameter("id", userId);

				// Paging applies only when offset and limit are both set. For example, offset 20
				// and limit 10 over 35 rows returns rows 21 to 30 of the ordered list.
				if (dbRequest.getDbFilter() != null && dbRequest.getDbFilter().getOffset() != null && dbRequest.getDbFilter().getLimit() != null) {
					dataQuery.setMaxResults(dbRequest.getDbFilter().getLimit());
					dataQuery.setFirstResult(dbRequest.getDbFilter().getOffset());
				}

				List<MFAAuthReq> mfaAuthReqs = dataQuery.getResultList();
				// The count query ignores paging, so totalCount reports all of the user's rows (35
				// in the example). COUNT results are read through Number because the numeric type
				// comes from the driver.
				long totalCount = ((Number) countQuery.getSingleResult()).longValue();

				dbResponse.setDataObject(mfaAuthReqs);
				dbResponse.setTotalCount(totalCount);
				// Count is the size of the returned page, e.g. 10, next to a totalCount of 35.
				dbResponse.setCount(mfaAuthReqs.size());

			} else {
				// Non-userId keys use the generic equality query and return only the first match.
				if (!isValidFieldName(dbRequest.getFindByKey())) {
					dbResponse.setError("Invalid find by key.");
					return dbResponse;
				}
				TypedQuery<MFAAuthReq> query = entityManager.createQuery("SELECT obj FROM MFAAuthReq obj WHERE obj."
						+ dbRequest.getFindByKey() + " = :" + dbRequest.getFindByKey(), MFAAuthReq.class);
				query = query.setParameter(dbRequest.getFindByKey(), dbRequest.getFindByValue());
				List<MFAAuthReq> allResults = query.getResultList();
				if (allResults.size() > 0) {
					afterOperationObj = allResults.get(0);
					dbResponse.setDataObject(afterOperationObj);
				}
			}
			// This switch has no default, so operations without a case fall through and return a
			// response with no data and no error.
			break;
		}

		log.info(methodName + "dbResponse {}", dbResponse);
		return dbResponse;

	
	}

}
