/*
 * Defines the integer status codes used in the module's responses. The first four match the HTTP
 * codes 400, 401, 500 and 200. The rest start at 20001 and are grouped by operation, with success
 * and failure codes placed side by side in each group. StatusCodeReader can turn any code into a
 * message, using its decimal text as the property key.
 */
package net.veldevio.iv.mfa.utils;

/***
 * This class contains status codes
 * 
 *
 */
public class StatusCode {

    // generic
    public static final int PAYLOAD_INVALID = 400;
    public static final int REQUEST_UNAUTHORIZED = 401;
    public static final int SYSTEM_INTERNAL_ERROR = 500;
    public static final int OK = 200;

    /**
     * For the QR-code operation, the failure codes are 20001 to 20003, while the success code
     * 20039 sits in a later block of success codes. A number therefore does not show which group
     * it belongs to.
     */
    public static final int QR_CODE_INVALID_USER = 20001;
    public static final int QR_CODE_OPERATION_FAILED = 20002;
    public static final int QR_CODE_INVALID_USER_TOKEN = 20003;
    public static final int QR_CODE_OPERATION_SUCCESS = 20039;
    
    /**
     * Device-update failures run from 20004 to 20009. The success code is 20040, and the type
     * mismatch at 20078 was added further down.
     */
    public static final int DEVICE_UPDATE_FAIL = 20004;
    public static final int DEVICE_UPDATE_VERIFICATION_DETAILS_INVALID = 20005;
    public static final int DEVICE_UPDATE_VERIFICATION_DETAILS_INUSE = 20006;
    public static final int DEVICE_UPDATE_READ_USER_FAIL = 20007;
    public static final int DEVICE_UPDATE_ENABLE_MFA_FAIL = 20008;
    public static final int DEVICE_UPDATE_SAVE_USER_FAIL = 20009;
    public static final int DEVICE_UPDATE_SUCCESS = 20040;
    
    /**
     * Creating an auth request fails with 20010 to 20012 and succeeds with 20041.
     */
    public static final int CREATE_AUTH_SUCCESS = 20041;
    public static final int CREATE_AUTH_SAVE_MFA_FAIL = 20010;
    public static final int CREATE_AUTH_USER_NOTFOUND = 20011;
    public static final int CREATE_AUTH_USER_DEVICE_NOTFOUND = 20012;
    
    /**
     * Reading an auth request fails with 20013 or 20014 and succeeds with 20042.
     */
    public static final int GET_AUTH_SUCCESS = 20042;
    public static final int GET_AUTH_FAIL = 20013;
    public static final int GET_AUTH_REQUEST_NUMBER_INVALID = 20014;
    
    /**
     * Failure codes for updating a request's status run from 20015 to 20020, and 20038 further
     * down also belongs to this operation. The success code is 20043.
     */
    public static final int UPDATE_AUTH_REQUEST_STATUS_SUCCESS = 20043;
    public static final int UPDATE_AUTH_REQUEST_STATUS_INVALID = 20015;
    public static final int UPDATE_AUTH_REQUEST_NUMBER_INVALID = 20016;
    public static final int UPDATE_AUTH_REQUEST_NUMBER_EXPIRE = 20017;
    public static final int UPDATE_AUTH_CONFIDENCE_MISMATCHED = 20018;
    public static final int UPDATE_AUTH_ACTION_ALREADY_TAKEN = 20019;
    public static final int UPDATE_AUTH_REQUEST_STATUS_FAIL = 20020;
    
    /**
     * Reading a user's MFA status fails with 20021 to 20024 and succeeds with 20044.
     */
    public static final int GET_USER_MFA_STATUS_SUCCESS = 20044;
    public static final int GET_USER_MFA_STATUS_FAIL = 20021;
    public static final int GET_USER_MFA_STATUS_USER_INVALID = 20022;
    public static final int GET_USER_MFA_STATUS_USER_NOTFOUND = 20023;
    public static final int GET_USER_MFA_STATUS_USER_UPDATE_FAIL = 20024;

    
    /**
     * Auth-code verification fails with 20025 to 20028 and succeeds with 20045.
     */
    public static final int VERIFY_AUTH_CODE_SUCCESS = 20045;
    public static final int VERIFY_AUTH_CODE_VERIFICATION_DETAILS_INVALID = 20025;
    public static final int VERIFY_AUTH_CODE_VERIFICATION_DETAILS_INUSE = 20026;
    public static final int VERIFY_AUTH_CODE_VALIDATION_FAIL = 20027;
    public static final int VERIFY_AUTH_CODE_INVALID = 20028;
    
    
    /**
     * Listing devices fails with 20029 to 20031 and succeeds with 20046.
     */
    public static final int GET_MY_DEVICES_SUCCESS = 20046;
    public static final int GET_MY_DEVICES_FAIL = 20029;
    public static final int GET_MY_DEVICES_AUTH_TOKEN_INVALID = 20030;
    public static final int GET_MY_DEVICES_USER_INVALID = 20031;
    
    
    /**
     * Removing a device fails with 20032 to 20036 and succeeds with 20047.
     */
    public static final int REMOVE_MY_DEVICES_SUCCESS = 20047;
    public static final int REMOVE_MY_DEVICES_FAIL = 20032;
    public static final int REMOVE_MY_DEVICES_NOTFOUND = 20033;
    public static final int REMOVE_MY_DEVICES_USER_MISMATCHED = 20034;
    public static final int REMOVE_MY_DEVICES_USER_INVALID = 20035;
    public static final int REMOVE_MY_DEVICES_AUTH_TOKEN_INVALID = 20036;
    
    public static final int SEND_EMAIL_FAILED = 20037;
    
    public static final int UPDATE_AUTH_REQUEST_MAX_ATTEMPT_EXCEEDS = 20038;
    
    /**
     * From this point on, each group's numbers run in the order they are declared.
     */
    public static final int REQ_OTP_SUCCESS = 20048;
    public static final int REQ_OTP_DETAILS_INVALID = 20049;
    
    public static final int HISTORY_INVALID_USER = 20050;
    public static final int HISTORY_NOT_FOUND = 20051;
    public static final int HISTORY_FOUND_SUCCESS = 20052;
    public static final int HISTORY_USER_DEVICE_MISMATCHED = 20053;
    
	/**
	 * Account removal succeeds with 20054 and fails with 20055 to 20058.
	 */
	public static final int REMOVE_ACCOUNT_SUCCESS = 20054;
	public static final int REMOVE_ACCOUNT_FAIL = 20055;
	public static final int REMOVE_ACCOUNT_NOT_FOUND = 20056;
	public static final int REMOVE_ACCOUNT_INVALID_USER = 20057;
	public static final int REMOVE_ACCOUNT_DEVICE_MISMATCHED = 20058;
	
	public static final int QR_CODE_INVALID_MFA_TYPE = 20059;
	
	public static final int DISABLE_MFA_FAIL = 20059;
	public static final int DISABLE_MFA_SUCCESS = 20060;
	public static final int DISABLE_MFA_INVALID_USER = 20061;
	public static final int DISABLE_MFA_INVALID_TOKEN = 20062;
	
	/**
	 * The OTP operation fails with 20063 to 20065 and succeeds with 20066.
	 */
	public static final int OTP_CODE_INVALID_USER = 20063;
	public static final int OTP_CODE_OPERATION_FAILED = 20064;
	public static final int OTP_CODE_INVALID_USER_TOKEN = 20065;
	public static final int OTP_CODE_OPERATION_SUCCESS = 20066;
	
	public static final int GET_MFA_ENROLLMENT_SUCCESS = 20067;
	
	public static final int INVALID_MFA_TYPE = 20068;
	
	/**
	 * Deletion by MFA id or by MFA type uses 20069 to 20073.
	 */
	public static final int DELETE_BY_MFA_ID = 20069;
	public static final int DELETE_MFA_BY_MFA_TYPE = 20070;
	public static final int DELETE_BY_MFA_ID_NOTFOUND = 20071;
	public static final int DELETE_BY_MFA_ID_MISMATCH = 20072;
	public static final int DELETE_BY_MFA_TYPE_NOTFOUND = 20073;
	
	/**
	 * Backup codes succeed with 20074 and fail with 20075 to 20077 or with 20079.
	 */
	public static final int BACK_UP_CODE_SUCCESS = 20074;
	public static final int BACK_UP_CODE_FAILURE = 20075;
	public static final int BACK_UP_CODE_USER_INVALID = 20076;
	public static final int BACK_UP_CODE_MFA_DISABLED = 20077;
	
	public static final int DEVICE_UPDATE_MFA_TYPE_MISMATCH = 20078;
	public static final int BACK_UP_INVALID_TOKEN = 20079;
	
 }
