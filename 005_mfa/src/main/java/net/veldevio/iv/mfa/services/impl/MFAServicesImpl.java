/*
 * Implements the MFA service operations. It creates TOTP, HOTP or push enrollments as otpauth
 * enrollment codes, registers push devices, and creates, reads and resolves push authentication
 * requests. It also emails one-time passwords, checks them and backup codes, validates TOTP and
 * HOTP codes, lists request history and enrollments, and disables or removes MFA. Every
 * persistence step sends a DBRequest (a CRUD verb plus an optional find-by key and value or data
 * object) through databaseClient and reads the answer out of a ResponseEntity<DBResponse<...>>,
 * null-checking each level. Public methods answer with a ServiceResponse pairing an HTTP status
 * with a StatusCode, and most of them write an audit entry through auditLogService. otpCodeService
 * is built once from the injected otp properties when the bean starts, and code validation depends
 * on it.
 */
package net.veldevio.iv.mfa.services.impl;

import io.veldevio.mfa.enums.MFAAttributeNames;
import io.veldevio.mfa.service.MFACodeService;
import io.veldevio.mfa.service.MFACodeServiceImpl;
import io.veldevio.mfa.service.ResultOfCodeCheck;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import net.veldevio.iv.mfa.api.responses.MFARegData;
import net.veldevio.iv.mfa.api.responses.UserMFARegResponse;
import net.veldevio.iv.mfa.api.responses.VerifyCodeResponse;
import net.veldevio.iv.mfa.connector.ping.EmailService;
import net.veldevio.iv.mfa.connector.ping.PingService;
import net.veldevio.iv.mfa.dto.AuditLogInfoText;
import net.veldevio.iv.mfa.dto.BackupCode;
import net.veldevio.iv.mfa.dto.DBFilter;
import net.veldevio.iv.mfa.dto.DBRequest;
import net.veldevio.iv.mfa.dto.DBResponse;
import net.veldevio.iv.mfa.dto.Device;
import net.veldevio.iv.mfa.dto.DeviceAttributes;
import net.veldevio.iv.mfa.dto.MFAAttributes;
import net.veldevio.iv.mfa.dto.MFAAuthReq;
import net.veldevio.iv.mfa.dto.MFAAuthReqAttributes;
import net.veldevio.iv.mfa.dto.MFAConfReqAttributes;
import net.veldevio.iv.mfa.dto.MFAEnrollment;
import net.veldevio.iv.mfa.dto.ServiceResponse;
import net.veldevio.iv.mfa.dto.User;
import net.veldevio.iv.mfa.enums.DeviceType;
import net.veldevio.iv.mfa.enums.MFAAuthReqStatus;
import net.veldevio.iv.mfa.enums.MFAConfigReqStatus;
import net.veldevio.iv.mfa.enums.MFAType;
import net.veldevio.iv.mfa.enums.ReqStatus;
import net.veldevio.iv.mfa.enums.UserAction;
import net.veldevio.iv.mfa.feign.DatabaseClient;
import net.veldevio.iv.mfa.notification.EmailPlaceholders;
import net.veldevio.iv.mfa.notification.dto.SentNotification;
import net.veldevio.iv.mfa.notification.enums.EmailTemplateName;
import net.veldevio.iv.mfa.notification.services.NotificationServices;
import net.veldevio.iv.mfa.security.Hashing;
import net.veldevio.iv.mfa.security.RandomString;
import net.veldevio.iv.mfa.security.SecurityVCode;
import net.veldevio.iv.mfa.services.AuditLogService;
import net.veldevio.iv.mfa.services.MFAServices;
import net.veldevio.iv.mfa.utils.Confidence;
import net.veldevio.iv.mfa.utils.Constants;
import net.veldevio.iv.mfa.utils.DbHelper;
import net.veldevio.iv.mfa.utils.StatusCode;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class MFAServicesImpl implements MFAServices {

    private Logger log = LoggerFactory.getLogger(MFAServicesImpl.class);

    /**
     * Feign client behind every read and write in this class. The shown calls send "GET",
     * "GET_ALL", "INSERT", "UPDATE", "UPDATE_ALL" and "DELETE" as the CRUD verb.
     */
    @Autowired
    private DatabaseClient databaseClient;

    @Autowired
    private NotificationServices notificationServices;

    @Autowired
    private PingService pingService;

    @Autowired
    private AuditLogService auditLogService;

    @Autowired
    private EmailService emailService;

    /**
     * Environment name echoed back to a newly registered push device in its additionalParams under
     * the key "environment".
     */
    @Value("${io.mfa.current.environment}")
    private String currentEnvironment;

    @Value("${io.mfa.config.api.url}")
    private String configAPIURL;

    /**
     * Sent inside every push notification payload under "authURL", next to the request number, so
     * the receiving device has an address to answer the request.
     */
    @Value("${io.mfa.auth.api.url}")
    private String authAPIURL;

    /**
     * Checks the confidence string sent with push answers and history requests. A false result
     * ends those calls with HTTP 409 before any state change.
     */
    @Autowired
    private Confidence confidence;

    /**
     * When true, updateAuthReqStatus rejects a call without a confidence string as an invalid
     * payload. It also adds "confidence: MATCHED" to the audit criteria when a request was already
     * decided.
     */
    @Value("${io.mfa.security.rsa.confidence.status:false}")
    private boolean isConfidenceEnabled;

    /**
     * Push routing mode. "primary" keeps one primary device per user and notifies only devices
     * flagged primary. "broadcast" notifies every push device with a token. Any other value sets
     * no primary flag and collects no tokens, so no notification is sent.
     */
    @Value("${io.mfa.auth.notification.config:primary}")
    private String notificationConfig;

    /**
     * Lifetime of an auth request in milliseconds, compared with now minus createdOn. With the
     * default 600000, a request created 11 minutes ago (660000 ms) counts as expired.
     */
    @Value("${io.mfa.auth.request.expiry:600000}")
    private long requestExpiry;

    /**
     * Ceiling on recorded code checks for one auth request. verifyAuthCode refuses once usedCount
     * reaches this value, so with the default 5 the sixth check is rejected before any code is
     * compared.
     */
    @Value("${io.mfa.auth.request.max.attempts:5}")
    private int maxAttempts;


    /**
     * Built in setServiceGlobalSettings from the settings map. It stays null if the settings are
     * rejected; the validation calls in validateOTPCode sit inside try blocks that catch
     * Exception, so that case ends as a null result.
     */
    private MFACodeService otpCodeService;
    /**
     * String-to-string configuration handed to MFACodeServiceImpl. Each key is element 0 of an
     * MFAAttributeNames array, and each value is the raw injected property text.
     */
    private Map<String, String> settings = new HashMap<>();




    /** Parameters common for HOTP and TOTP in MFA calls*/
    @Value("${io.mfa.otp.pwd_length:6}")
    private String pwd_length;

    /**
     * The OTP properties stay Strings because they only feed the String-valued settings map;
     * pwd_length also becomes the digits parameter of HOTP and TOTP enrollment codes.
     */
    @Value("${io.mfa.otp.add_checksum_digit:false}")
    private String add_checksum_digit;

    @Value("${io.mfa.otp.enable_same_window_check:false}")
    private String enable_same_window_check;

    @Value("${io.mfa.otp.trunc_off_set:16}")
    private String trunc_off_set;

    /**
     * HOTP look-ahead window size, passed to the code service unchanged; how it is applied is left
     * to MFACodeServiceImpl.
     */
    @Value("${io.mfa.otp.hotp_win_size:60}")
    private String hotp_win_size;

    @Value("${io.mfa.otp.totp_time_step_interval:30}")
    private String totp_time_step_interval;

    @Value("${io.mfa.otp.totp_steps_in_window:3}")
    private String totp_steps_in_window;

    /**
     * HMAC algorithm name for TOTP checks, default HmacSHA1, passed through the settings map like
     * the other OTP values.
     */
    @Value("${io.mfa.otp.totp_HmacAlg:HmacSHA1}")
    private String totp_HmacAlg;

    @Value("${io.mfa.otp.max_allowed_clock_drift:5}")
    private String max_allowed_clock_drift;

    /**
     * Appears twice in each enrollment code: in the label as issuer-type:userName and again as the
     * issuer query parameter.
     */
    @Value("${io.mfa.issuer}")
    private String issuer;

    /**
     * Only the PUSH enrollment code carries this, as the callbackUrl query parameter.
     */
    @Value("${io.mfa.push.callbackUrl}")
    private String callbackUrl;

    /**
     * Set as the renderer on the enrollment attributes both before the insert and on the object
     * returned to the caller.
     */
    @Value("${io.mfa.qr_renderer_url}")
    private String qrRendererUrl;

    /**
     * Number of backup codes enableMFAForUser creates when a user has none. Each code has
     * backUpCodeLength characters from SecurityVCode.vCodeGenerate.
     */
    @Value("${io.mfa.backupcode.count}")
    private int backUpCodeCount;

    @Value("${io.mfa.backupcode.length}")
    private int backUpCodeLength;

    /**
     * This function will be called just after MFAServicesImpl object construction.
     * It configures otpCodeService for the Verification Service.
     */
    @PostConstruct
    public void setServiceGlobalSettings() {
        // Runs once after injection, so every @Value field is already populated when it is read
        // here.
        String methodName = "setServiceGlobalSettings :: ";
        log.info(methodName +"This is called just after MFAServicesImpl construction...");


        // Only the first element of each MFAAttributeNames array is used, as the key under which
        // the code service looks up the value.
        settings.put(MFAAttributeNames.ONE_TIME_PWD_LEN[0], pwd_length);
        settings.put(MFAAttributeNames.ADD_CHECKSUM_DIGIT[0], add_checksum_digit);
        settings.put(MFAAttributeNames.ENABLE_SAME_WINDOW_CHECK[0],enable_same_window_check);

        settings.put(MFAAttributeNames.TRUNC_OFF_SET[0], trunc_off_set);
        settings.put(MFAAttributeNames.HOTP_WIN_SIZE[0], hotp_win_size);

        settings.put(MFAAttributeNames.TOTP_TIME_STEP_INTERVAL[0], totp_time_step_interval);
        settings.put(MFAAttributeNames.TOTP_STEPS_IN_WINDOW[0], totp_steps_in_window);
        settings.put(MFAAttributeNames.MAX_ALLOWED_CLOCK_DRIFT[0], max_allowed_clock_drift);

        //Algorithms
        settings.put(MFAAttributeNames.TOTP_HMAC_ALG[0], totp_HmacAlg);


        // If MFACodeServiceImpl throws InvalidAlgorithmParameterException, the error is only
        // logged; the bean still starts and otpCodeService stays null.
        try {
            otpCodeService = new MFACodeServiceImpl(settings);
            log.info(methodName +"The service was configured successfully");
        } catch (InvalidAlgorithmParameterException e) {
            log.error(methodName +"Error configuring MFACodeServiceImpl "+e.getLocalizedMessage());

        }

    }

    /*
     * @method generateQRCode: generate the QR Code for enrolling the given MFA type for the user.
     *
     * @param sub String (data type as a method parameter)
     * @param mfaType MFAType (data type as a method parameter)
     *
     * @return ServiceResponse (HttpStatus + Response Code int + MFAEnrollment) (data type as return)
     */
    @Override
    public ServiceResponse<MFAEnrollment> generateQRCode(String sub, MFAType mfaType) {
        // Builds a pending enrollment for the user found by sub and returns it with an otpauth URI
        // for the client to render. The log label reads "getCode", as in the audit action
        // MFA_GET_CODE.
        String methodName = "getCode :: ";
        log.info(methodName + "starting...");
        ServiceResponse<MFAEnrollment> serviceResponse = null;
        // A null sub gets HTTP 400 and an audit entry with no user fields. In every audit call,
        // the success flag is whether the response status string equals ReqStatus.SUCCESS.
        if (sub == null) {
            log.error(methodName + "null not permitted for user");
            serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);

            auditLogService.addLog(null, null, null, UserAction.MFA_GET_CODE,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return serviceResponse;
        }

        log.info(methodName + "sub {}", sub);

        // The user is looked up by its sub field with a direct GET on the user table, not by user
        // name as the other methods do.
        DBRequest<User> userDBRequest = new DBRequest<>();
        userDBRequest.setCrudOperation("GET");
        userDBRequest.setFindByKey("sub");
        userDBRequest.setFindByValue(sub);

        log.info(methodName + "db request object MFAEnrollment {}", userDBRequest);

        ResponseEntity<DBResponse<User>> userResponseEntity = databaseClient.userCRUD(userDBRequest);
        log.info(methodName + "db operation completed with response {}", userResponseEntity);

        // The user counts as found only if the status is 200 and both the body and its data object
        // are present; anything else takes the 401 branch at the end.
        if (userResponseEntity != null && userResponseEntity.getStatusCode() == HttpStatus.OK && userResponseEntity.getBody() != null && userResponseEntity.getBody().getDataObject() != null) {
            User user = userResponseEntity.getBody().getDataObject();
            // Reuses the first existing enrollment of the requested type, so a repeated TOTP or
            // HOTP request refreshes that same enrollment object.
            List<MFAEnrollment> mfaEnrollmentList = DbHelper.retrieveMFAEnrollments(databaseClient, user.getUserId());
            MFAEnrollment mfaEnrollment = findMFAEnrollmentByMFAType(mfaEnrollmentList, mfaType);

            // A PUSH request always starts from a new enrollment object, so each push enrollment
            // request creates a separate record with its own id and verification code.
            if (mfaEnrollment == null || mfaEnrollment.getMfaType() == MFAType.PUSH) {
                mfaEnrollment = new MFAEnrollment();
                mfaEnrollment.setCreatedOn(Calendar.getInstance().getTime());
            }

            // Any reused enrollment goes back to PENDING; it becomes COMPLETED again only when a
            // device registers (push) or a valid code is first checked (TOTP/HOTP).
            mfaEnrollment.setMfaConfigReqStatus(MFAConfigReqStatus.PENDING);
            mfaEnrollment.setUser(user);
            mfaEnrollment.setMfaType(mfaType);

            // A new attributes object replaces any earlier one, so an old secret, counter or drift
            // value is dropped when a TOTP or HOTP enrollment is regenerated.
            MFAConfReqAttributes mfaConfReqAttributes = new MFAConfReqAttributes();
            mfaConfReqAttributes.setMfaType(mfaType);

            //Generate QR-Code
            log.info(methodName + "data insert object MFAEnrollment {}", mfaEnrollment);
            // 32 random ASCII letters from SecureRandom. letters=true and numbers=false with start
            // and end 0 select from A-Z and a-z, so each character is one byte in the stored
            // secret.
            String secret = RandomStringUtils.random(32, 0, 0, true, false, null, new SecureRandom());
            mfaEnrollment.setMfaConfReqAttributes(mfaConfReqAttributes);

            String encSecret = null;
            try {
                // 32 secret bytes encode to 56 Base32 characters: 30 bytes make 48 characters and
                // the last 2 bytes make 4 characters plus 4 '=' pad signs. Removing the padding
                // leaves the 52-character secret put into the URI.
                Base32 base32Encoder = new Base32();
                encSecret = new String(base32Encoder.encode(secret.getBytes()));
                // Get rid of trailing '=' symbols.
                encSecret = encSecret.replace("=", "");
            }catch(Exception ex){
                // On an encoding error only a debug line is written and encSecret stays null,
                // which is the value concatenated into the TOTP or HOTP URI.
                log.debug(methodName+"Base32 encoding ERROR: DEatils: "+ ex.getLocalizedMessage());
            }

            //------------Building QR Code--------------
            String qrCode = null;

            // Switches on the type just set from mfaType. The enrollment code is built with the
            // <ALG> placeholder and then gets the lower-case type name in both the scheme path and
            // the label.
            switch(mfaEnrollment.getMfaType()) {
                case PUSH:
                    // PUSH carries no secret. The literal <mfaId> placeholder stays in the code
                    // until the insert returns the enrollment id.
                    qrCode = "otpauth://<ALG>/" + issuer + "-<ALG>:" + mfaEnrollment.getUser().getUserName()+"?mfaId=<mfaId>&issuer="+issuer+"&callbackUrl="+callbackUrl;
                    qrCode = qrCode.replace("<ALG>","push");

                    mfaConfReqAttributes.setCode(qrCode);
                    // The 12-character verification code is what updateDevice can later look the
                    // enrollment up by when no request number is given.
                    mfaEnrollment.setVerificationCode(SecurityVCode.vCodeGenerate(12));
                    break;
                case HOTP:
                    // The URI carries the Base32 form of the secret, but the attributes store the
                    // raw 32-letter secret, which validateOTPCode passes to the code service.
                    qrCode = "otpauth://<ALG>/" + issuer + "-<ALG>:" + mfaEnrollment.getUser().getUserName() + "?secret=" + encSecret + "&issuer=" + issuer + "&digits=" + pwd_length;
                    mfaConfReqAttributes.setSecret(secret);
                    // HOTP validation starts from counter 0; saveCounterState later stores the
                    // matched counter plus one.
                    mfaConfReqAttributes.setMovingCounter(0L);

                    qrCode=qrCode.replace("<ALG>","hotp");
                    mfaConfReqAttributes.setCode(qrCode);
                    break;
                case TOTP:
                    qrCode = "otpauth://<ALG>/" + issuer + "-<ALG>:" + mfaEnrollment.getUser().getUserName() + "?secret=" + encSecret + "&issuer=" + issuer + "&digits=" + pwd_length;
                    mfaConfReqAttributes.setSecret(secret);
                    // Drift and last login time start at 0, which validateOTPCode passes to the
                    // TOTP check on the first use.
                    mfaConfReqAttributes.setLastClockDriftInSeconds(0L);
                    mfaConfReqAttributes.setLastLoginTimeInSeconds(0L);
                    qrCode=qrCode.replace("<ALG>","totp");
                    mfaConfReqAttributes.setCode(qrCode);
                    break;
                // Any other type gets no code, secret or counters, but the enrollment is still
                // inserted with only the renderer set.
                default:
                    break;
            }
            mfaConfReqAttributes.setRenderer(qrRendererUrl);

            mfaEnrollment.setMfaConfReqAttributes(mfaConfReqAttributes);

            DBRequest<MFAEnrollment> dbRequest = new DBRequest<>();
            dbRequest.setDataObject(mfaEnrollment);
            dbRequest.setCrudOperation("INSERT");

            log.info(methodName + "db request object MFAEnrollment {}", dbRequest);

            ResponseEntity<DBResponse<MFAEnrollment>> mfaConfigReqResponseEntity = databaseClient.mfaEnrollmentCRUD(dbRequest);
            log.info(methodName + "db operation completed with response {}", mfaConfigReqResponseEntity);

            // Success here depends only on a returned body and data object, not on the HTTP status
            // of the insert.
            if (mfaConfigReqResponseEntity != null && mfaConfigReqResponseEntity.getBody() != null
                    && mfaConfigReqResponseEntity.getBody().getDataObject() != null) {
                serviceResponse = new ServiceResponse<>(HttpStatus.OK, StatusCode.QR_CODE_OPERATION_SUCCESS);

                // For PUSH, the returned copy gets <mfaId> replaced by the id assigned at insert,
                // for example "...?mfaId=<mfaId>&..." becomes "...?mfaId=42&..." for id 42. No
                // further write follows, so only the response carries the filled-in code.
                if (mfaConfReqAttributes.getMfaType() == MFAType.PUSH) {
                    mfaConfigReqResponseEntity.getBody().getDataObject().getMfaConfReqAttributes()
                            .setCode(mfaConfReqAttributes.getCode()
                                    .replace("<mfaId>", mfaConfigReqResponseEntity.getBody().getDataObject().getMfaEnrollmentId()));
                } else {
                    // Other types copy the locally built code onto the returned attributes, so the
                    // client gets the same URI that was built before the insert.
                    mfaConfigReqResponseEntity.getBody().getDataObject().getMfaConfReqAttributes().setCode(mfaConfReqAttributes.getCode());
                }
                mfaConfigReqResponseEntity.getBody().getDataObject().getMfaConfReqAttributes().setRenderer(qrRendererUrl);

                // User, creation time and status are removed from the returned enrollment, so the
                // response holds only the id, type, attributes and any remaining enrollment
                // fields.
                mfaConfigReqResponseEntity.getBody().getDataObject().setUser(null);
                mfaConfigReqResponseEntity.getBody().getDataObject().setCreatedOn(null);
                mfaConfigReqResponseEntity.getBody().getDataObject().setMfaConfigReqStatus(null);

                serviceResponse.setData(mfaConfigReqResponseEntity.getBody().getDataObject());

                log.debug("adding entry to audit log... time is {}:", Calendar.getInstance().getTimeInMillis());
                auditLogService.addLog(user.getUserId(), user.getUserName(), user.getEmail(), UserAction.MFA_GET_CODE,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
                log.debug("completed audit log entry... time is {}:", Calendar.getInstance().getTimeInMillis());

                log.info(methodName + "ending...");
                return serviceResponse;
            }

            // A failed insert still leaves the user known, so the audit entry names the user while
            // the response is HTTP 500.
            log.error(methodName + "could not insert the data for mfa config request in db");
            serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.QR_CODE_OPERATION_FAILED);

            auditLogService.addLog(user.getUserId(), user.getUserName(), user.getEmail(), UserAction.MFA_GET_CODE,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;

        } else {
            // An unknown sub or a failed lookup returns HTTP 401 rather than 404, with an audit
            // entry that has no user fields.
            log.error(methodName + "user with user info {} is not available in the system", sub);
            serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.QR_CODE_INVALID_USER);

            auditLogService.addLog(null, null, null, UserAction.MFA_GET_CODE,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;
        }
    }

    /*
     * @method updateDevice: save the device object for the user & mark corresponding mfa config request as completed
     *
     * @param requestNumber String (data type as a method parameter)
     * @param verificationCode String (data type as a method parameter)
     * @param deviceId String (data type as a method parameter)
     * @param deviceAttributes DeviceAttributes (data type as a method parameter)
     *
     * @return ServiceResponse (HttpStatus + Response Code int + Device) (data type as return)
     *
     */
    @Override
    public ServiceResponse<Device> updateDevice (String requestNumber, String verificationCode, String deviceId, DeviceAttributes deviceAttributes) {
        // Completes a PUSH enrollment. It finds the enrollment by request number or verification
        // code, creates or reactivates the device with the given global id, saves all of the
        // user's devices, marks the enrollment COMPLETED and turns MFA on for the user.
        String methodName = "updateDevice ::";
        log.info(methodName + "starting...");

        // Device id and attributes are required, and at least one of the two enrollment keys; no
        // audit entry is written for this rejection.
        if (deviceAttributes == null || deviceId == null || (verificationCode == null && requestNumber == null)) {
            log.error(methodName + "null not allowed for deviceToken {}, verificationCode {}, requestNumber {}, deviceAttributes {}", deviceId, verificationCode, requestNumber, deviceAttributes);
            ServiceResponse<Device> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);

            return serviceResponse;
        }

        DBRequest<MFAEnrollment> mfaConfigReqDBRequest = new DBRequest<>();
        mfaConfigReqDBRequest.setCrudOperation("GET");
        // When both keys are supplied, the request number is set last and overwrites the
        // verification code, so the lookup goes by mfaEnrollmentId.
        if (verificationCode != null) {
            mfaConfigReqDBRequest.setFindByKey("verificationCode");
            mfaConfigReqDBRequest.setFindByValue(verificationCode);
        }
        if (requestNumber != null) {
            mfaConfigReqDBRequest.setFindByKey("mfaEnrollmentId");
            mfaConfigReqDBRequest.setFindByValue(requestNumber);
        }

        log.info(methodName + "db request object mfaConfigReqDBRequest {}", mfaConfigReqDBRequest);
        ResponseEntity<DBResponse<MFAEnrollment>> mfaConfigReqResponseEntity = databaseClient.mfaEnrollmentCRUD(mfaConfigReqDBRequest);
        log.info(methodName + "db operation completed with response {}", mfaConfigReqResponseEntity);

        if (mfaConfigReqResponseEntity != null && mfaConfigReqResponseEntity.getBody() != null && mfaConfigReqResponseEntity.getBody().getDataObject() != null) {
            MFAEnrollment mfaEnrollment = mfaConfigReqResponseEntity.getBody().getDataObject();

            // Only push enrollments may register a device; a TOTP or HOTP enrollment found by
            // these keys gets HTTP 400. The audit criteria record which key was used for the
            // lookup.
            if (mfaEnrollment.getMfaType() != MFAType.PUSH) {
                log.error(methodName + "wrong mfa type is used to add the device, mfaType: {}", mfaEnrollment.getMfaType());
                ServiceResponse<Device> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST,
                        StatusCode.DEVICE_UPDATE_MFA_TYPE_MISMATCH);

                Map<String, Object> criteria = new HashMap<>();
                criteria.put("updateDeviceBy", mfaConfigReqDBRequest.getFindByKey());

                auditLogService.addLog(mfaEnrollment.getUser().getUserId(), mfaEnrollment.getUser().getUserName(), mfaEnrollment.getUser().getEmail(),
                        UserAction.MFA_UPDATE_DEVICE, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, criteria),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                return serviceResponse;
            }

            // A COMPLETED enrollment already had a device registered, so a second call with the
            // same code or number gets HTTP 409 and changes nothing.
            if (mfaEnrollment.getMfaConfigReqStatus() == MFAConfigReqStatus.COMPLETED) {
                log.error(methodName + "verification code / request number already used");
                ServiceResponse<Device> serviceResponse = new ServiceResponse<>(HttpStatus.CONFLICT, StatusCode.DEVICE_UPDATE_VERIFICATION_DETAILS_INUSE);

                Map<String, Object> criteria = new HashMap<>();
                criteria.put("updateDeviceBy", mfaConfigReqDBRequest.getFindByKey());

                auditLogService.addLog(mfaEnrollment.getUser().getUserId(), mfaEnrollment.getUser().getUserName(), mfaEnrollment.getUser().getEmail(),
                        UserAction.MFA_UPDATE_DEVICE, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, criteria),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                return serviceResponse;
            }

            // All of the user's devices are fetched because in primary mode every one of them may
            // need its primary flag changed and written back.
            DBRequest<Device> findUserDevice = new DBRequest<>();
            findUserDevice.setCrudOperation("GET_ALL");
            findUserDevice.setFindByKey("userId");
            findUserDevice.setFindByValue(mfaEnrollment.getUser().getUserId().toString());

            log.info(methodName + "data get object findUserDevice {}", findUserDevice);

            ResponseEntity<DBResponse<List<Device>>> userDeviceResponseEntity = databaseClient.multipleUserDeviceCRUD(findUserDevice);
            log.info(methodName + "db operation completed with response {}", userDeviceResponseEntity);

            List<Device> deviceList = null;
            if (userDeviceResponseEntity != null && userDeviceResponseEntity.getBody() != null && userDeviceResponseEntity.getBody().getDataObject() != null) {
                deviceList = userDeviceResponseEntity.getBody().getDataObject();
            }
            boolean isUpdated = false;

            // In primary mode every device is first cleared and only the one whose global id
            // matches is set primary again. With devices A, B and a call for B, A ends non-primary
            // and B primary.
            if(deviceList != null) {
                for (Device device: deviceList) {
                    if (notificationConfig.equals("primary")) {
                        device.setPrimary(false);
                    }

                    if (Objects.equals(mfaEnrollment.getUser().getUserId(), device.getUser().getUserId())) {
                        // A device already known by this global id is reactivated in place: status
                        // ACTIVE, new attributes and updatedOn. Its createdOn and type are kept.
                        if (device.getGlobalId().equals(deviceId)) {
                            isUpdated = true;
                            device.setStatus("ACTIVE");
                            device.setUpdatedOn(Calendar.getInstance().getTime());
                            device.setDescription("Registered MFA Device");
                            device.setDeviceAttributes(deviceAttributes);
                            if (notificationConfig.equals("primary")) {
                                device.setPrimary(true);
                            }
                        }
                    }
                }
            }

            // With no matching device, a new ACTIVE MFA_PUSH device is appended. In primary mode
            // it becomes the only primary one, because the loop above cleared the others.
            if (!isUpdated) {
                Device device = new Device();
                device.setGlobalId(deviceId);
                device.setUser(mfaEnrollment.getUser());
                device.setStatus("ACTIVE");
                device.setDeviceType(DeviceType.MFA_PUSH);
                device.setCreatedOn(Calendar.getInstance().getTime());
                device.setDescription("Registered MFA Device");
                device.setDeviceAttributes(deviceAttributes);

                if (notificationConfig.equals("primary")) {
                    device.setPrimary(true);
                }

                if(deviceList == null) {
                    deviceList = new ArrayList<>();
                }
                deviceList.add(device);
            }

            // The whole list is saved with UPDATE_ALL so that cleared primary flags on the other
            // devices are stored together with the new or updated one.
            DBRequest<List<Device>> userDeviceDBRequest = new DBRequest<>();
            userDeviceDBRequest.setCrudOperation("UPDATE_ALL");

            log.info(methodName + "data insert object Device {}", deviceList);

            userDeviceDBRequest.setDataObject(deviceList);
            ResponseEntity<DBResponse<List<Device>>> savedUserDevice = databaseClient.multipleUserDeviceCRUD(userDeviceDBRequest);
            log.info(methodName + "db operation completed with response {}", savedUserDevice);

            if (savedUserDevice != null && savedUserDevice.getBody() != null && savedUserDevice.getBody().getDataObject() != null) {
                User user = mfaEnrollment.getUser();
                if (user == null) {
                    log.error(methodName + "failed to read user from {}", mfaConfigReqResponseEntity);
                    ServiceResponse<Device> serviceResponse = new ServiceResponse<>(HttpStatus.NOT_FOUND, StatusCode.DEVICE_UPDATE_READ_USER_FAIL);

                    Map<String, Object> criteria = new HashMap<>();
                    criteria.put("updateDeviceBy", mfaConfigReqDBRequest.getFindByKey());

                    auditLogService.addLog(null, null, null, UserAction.MFA_UPDATE_DEVICE,
                            auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, criteria),
                            serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                    return serviceResponse;
                }

                // The enrollment is marked COMPLETED before enableMFAForUser runs. enableMFAInPing
                // reports only COMPLETED enrollments, so this order puts PUSH into the reported
                // MFA types.
                mfaEnrollment.setMfaConfigReqStatus(MFAConfigReqStatus.COMPLETED);
                mfaEnrollment.setUpdatedOn(Calendar.getInstance().getTime());

                // The saved copy of the device, located by global id in the returned list, is
                // linked to the enrollment; it is null if the save response lacks it.
                Device device = savedUserDevice.getBody().getDataObject().stream()
                        .filter(curDevice -> curDevice.getGlobalId().equals(deviceId))
                        .findAny().orElse(null);

                mfaEnrollment.setDevice(device);

                DBRequest<MFAEnrollment> dbRequest = new DBRequest<>();
                dbRequest.setDataObject(mfaEnrollment);
                dbRequest.setCrudOperation("UPDATE");
                // The enrollment update goes out before MFA is enabled. Its response is not read,
                // so the flow continues to enableMFAForUser either way.
                databaseClient.mfaEnrollmentCRUD(dbRequest);

                log.info(methodName + "db request object userDBRequest {}", dbRequest);

                // Enabling reports the user's completed types to pingService and sets MFA active
                // with backup codes. Only a failed user save turns into HTTP 500 here.
                if (!enableMFAForUser(user)) {
                    log.error(methodName + "failed to save user {}", user);
                    ServiceResponse<Device> serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.DEVICE_UPDATE_SAVE_USER_FAIL);

                    Map<String, Object> criteria = new HashMap<>();
                    criteria.put("updateDeviceBy", mfaConfigReqDBRequest.getFindByKey());

                    auditLogService.addLog(user.getUserId(), user.getUserName(), user.getEmail(), UserAction.MFA_UPDATE_DEVICE,
                            auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, criteria),
                            serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                    return serviceResponse;
                }

                // The success body is built from the saved device list, not from the local
                // objects, so it reflects what the database returned.
                ServiceResponse<Device> serviceResponse = updateDeviceResponse(deviceId, savedUserDevice);

                Map<String, Object> criteria = new HashMap<>();
                criteria.put("updateDeviceBy", mfaConfigReqDBRequest.getFindByKey());

                auditLogService.addLog(user.getUserId(), user.getUserName(), user.getEmail(), UserAction.MFA_UPDATE_DEVICE,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, criteria),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                log.info(methodName + "ending...");
                return serviceResponse;
            }

            // Reached when UPDATE_ALL returns no body or list. The enrollment then stays PENDING
            // and may be retried with the same key.
            log.error(methodName + "failed to save user device");
            ServiceResponse<Device> serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.DEVICE_UPDATE_FAIL);

            Map<String, Object> criteria = new HashMap<>();
            criteria.put("updateDeviceBy", mfaConfigReqDBRequest.getFindByKey());

            auditLogService.addLog(mfaEnrollment.getUser().getUserId(), mfaEnrollment.getUser().getUserName(), mfaEnrollment.getUser().getEmail(),
                    UserAction.MFA_UPDATE_DEVICE, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, criteria),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;

        } else {
            // No enrollment matched the given key; this answers HTTP 401 with the lookup key
            // recorded in the audit criteria.
            log.error(methodName + "verification code / request number invalid");
            ServiceResponse<Device> serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.DEVICE_UPDATE_VERIFICATION_DETAILS_INVALID);

            Map<String, Object> criteria = new HashMap<>();
            criteria.put("updateDeviceBy", mfaConfigReqDBRequest.getFindByKey());

            auditLogService.addLog(null, null, null, UserAction.MFA_UPDATE_DEVICE,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, criteria),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;
        }

    }

    /**
     * Trims the saved device for the client. It keeps the last device in the list with the
     * requested global id, replaces its user with a new User holding only user name, first name
     * and last name, drops the device attributes, and adds the current environment name.
     */
    private ServiceResponse<Device> updateDeviceResponse(String deviceId, ResponseEntity<DBResponse<List<Device>>> savedUserDevice) {
        ServiceResponse<Device> serviceResponse = new ServiceResponse<>(HttpStatus.OK, StatusCode.DEVICE_UPDATE_SUCCESS);

        List<Device> deviceList = savedUserDevice.getBody().getDataObject();

        Device deviceResponse= null ;
        for(Device device : deviceList){
            if (device.getGlobalId().equals(deviceId)){
                deviceResponse=device;
            }
        }
        User user = new User();
        user.setUserName(deviceResponse.getUser().getUserName());
        user.setFirstName(deviceResponse.getUser().getFirstName());
        user.setLastName(deviceResponse.getUser().getLastName());
        deviceResponse.setUser(user);
        deviceResponse.setDeviceAttributes(null);
        HashMap<String, String> additionalParams = new HashMap<>();
        additionalParams.put("environment", currentEnvironment);
        deviceResponse.setAdditionalParams(additionalParams);

        serviceResponse.setData(deviceResponse);

        return serviceResponse;
    }

    @Override
    public ServiceResponse<MFAAuthReq> createAuthRequest(String userName, String sourceIpAddress) {
        String methodName = "createAuthRequest ::";
        log.info(methodName + "starting...");

        // A null user name returns HTTP 400 before any lookup and writes no audit entry.
        if (userName == null ) {
            log.error(methodName + "null not permitted for user");
            ServiceResponse<MFAAuthReq> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);
            return serviceResponse;
        }

        //--- Check if userName exists in the data base---
        log.info(methodName + "userName {}", userName);

        ResponseEntity<DBResponse<User>> userDBResponse = DbHelper.findUserInDB(databaseClient, userName);

        if (userDBResponse != null && userDBResponse.getStatusCode() == HttpStatus.OK && userDBResponse.getBody() != null && userDBResponse.getBody().getDataObject() != null) {
            // createdOn set here is the start of the expiry window that updateAuthReqStatus,
            // verifyAuthCode and history measure with requestExpiry.
            MFAAuthReq mfaAuthReq = new MFAAuthReq();
            mfaAuthReq.setUser(userDBResponse.getBody().getDataObject());
            mfaAuthReq.setMfaAuthReqStatus(MFAAuthReqStatus.PENDING);
            mfaAuthReq.setAuthClientIp(sourceIpAddress);
            mfaAuthReq.setCreatedOn(Calendar.getInstance().getTime());

            log.info(methodName + "data insert object MFAAuthReq {}", mfaAuthReq);

            DBRequest<MFAAuthReq> dbRequest = new DBRequest<>();
            dbRequest.setDataObject(mfaAuthReq);
            dbRequest.setCrudOperation("INSERT");

            log.info(methodName + "db request object MFAAuthReq {}", dbRequest);

            // The inserted request comes back with its assigned request number, which the
            // notification payload and the response both rely on.
            ResponseEntity<DBResponse<MFAAuthReq>> mfaAuthReqResponseEntity = databaseClient.mfaAuthReqCRUD(dbRequest);
            log.info(methodName + "db operation completed with response {}", mfaAuthReqResponseEntity);

            if (mfaAuthReqResponseEntity == null || mfaAuthReqResponseEntity.getBody() == null
                    || mfaAuthReqResponseEntity.getBody().getDataObject() == null) {
                log.error(methodName + "could not insert the data for mfa auth request in db");
                ServiceResponse<MFAAuthReq> serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.CREATE_AUTH_SAVE_MFA_FAIL);

                auditLogService.addLog(null, null, null, UserAction.MFA_CREATE_AUTH_REQUEST,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                return serviceResponse;
            }

            DBRequest<Device> findUserDevice = new DBRequest<>();
            findUserDevice.setCrudOperation("GET_ALL");
            findUserDevice.setFindByKey("userId");
            findUserDevice.setFindByValue(mfaAuthReqResponseEntity.getBody().getDataObject().getUser().getUserId() + "");

            log.info(methodName + "data get object findUserDevice {}", findUserDevice);

            ResponseEntity<DBResponse<List<Device>>> userDeviceResponseEntity = databaseClient.multipleUserDeviceCRUD(findUserDevice);
            log.info(methodName + "db operation completed with response {}", userDeviceResponseEntity);


            // Without a device list the call answers HTTP 404, but the request inserted above is
            // not removed and stays PENDING.
            if (userDeviceResponseEntity == null || userDeviceResponseEntity.getBody() == null
                    || userDeviceResponseEntity.getBody().getDataObject() == null) {
                log.error(methodName + "user device not found");
                ServiceResponse<MFAAuthReq> serviceResponse = new ServiceResponse<>(HttpStatus.NOT_FOUND, StatusCode.CREATE_AUTH_USER_DEVICE_NOTFOUND);

                auditLogService.addLog(mfaAuthReqResponseEntity.getBody().getDataObject().getUser().getUserId(),
                        mfaAuthReqResponseEntity.getBody().getDataObject().getUser().getUserName(),
                        mfaAuthReqResponseEntity.getBody().getDataObject().getUser().getEmail(),
                        UserAction.MFA_CREATE_AUTH_REQUEST,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                return serviceResponse;
            }

            List<Device> devices = userDeviceResponseEntity.getBody().getDataObject();

            // Null entries and non-push devices are skipped; TOTP or HOTP devices never receive
            // notifications.
            Stream<Device> filteredUserDevices = devices.stream()
                    .filter(userDevice -> userDevice != null && userDevice.getDeviceType() == DeviceType.MFA_PUSH);

            List<String> deviceTokens = new ArrayList<>();
            // Token selection follows notificationConfig. "primary" takes tokens only from devices
            // flagged primary. "broadcast" takes every device with a token. Devices with no
            // attributes or no token are skipped in both modes.
            filteredUserDevices.forEach(userDevice -> {
                if (notificationConfig.equals("primary")) {
                    if (userDevice.getDeviceAttributes() != null && userDevice.getDeviceAttributes().getDeviceToken() != null && userDevice.isPrimary()) {
                        deviceTokens.add(userDevice.getDeviceAttributes().getDeviceToken());
                    }
                } else if (notificationConfig.equals("broadcast") && userDevice.getDeviceAttributes() != null && userDevice.getDeviceAttributes().getDeviceToken() != null) {
                    deviceTokens.add(userDevice.getDeviceAttributes().getDeviceToken());
                }
            });

            // The notification is sent only when at least one token was found; with none, the
            // request still exists and the call still answers 200.
            if (deviceTokens.size() > 0) {
                Map<String, Object> map = new HashMap<>();
                // The devices get only the request number and the auth API address; they answer
                // through updateAuthReqStatus with that number.
                map.put("requestNumber", mfaAuthReqResponseEntity.getBody().getDataObject().getMfaAuthReqNo());
                map.put("authURL", authAPIURL);
                SentNotification sentNotification = notificationServices.broadcastNotification("Authentication Request",
                        "New authentication request for your account " + userDBResponse.getBody().getDataObject().getFirstName() + " " + userDBResponse.getBody().getDataObject().getLastName() + " ("
                                + userDBResponse.getBody().getDataObject().getUserName() + ")", map, deviceTokens);

                // Device ids are cleared from each send result before the results go into the
                // audit criteria, so they do not appear in the log entry.
                sentNotification.getResults().forEach(result -> {
                    result.setDeviceId(null);
                });
                Map<String, Object> criteria = new HashMap<>();
                criteria.put("notification", "NOTIFICATION");
                criteria.put("notificationResult", sentNotification.getResults());
                criteria.put("notificationSuccess", sentNotification.getSuccess());
                criteria.put("notificationFailure", sentNotification.getFailure());

                auditLogService.addLog(mfaAuthReqResponseEntity.getBody().getDataObject().getUser().getUserId(),
                        mfaAuthReqResponseEntity.getBody().getDataObject().getUser().getUserName(),
                        mfaAuthReqResponseEntity.getBody().getDataObject().getUser().getEmail(),
                        UserAction.MFA_CREATE_AUTH_REQUEST,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, criteria),
                        (sentNotification != null));

                log.info("notification sending completed {}", sentNotification.getResults());
            }
            log.info(methodName + "ending...");
            // From here the answer is HTTP 200 whether or not any notification went out; a second
            // audit entry records the request creation itself.
            ServiceResponse<MFAAuthReq> serviceResponse = new ServiceResponse<>(HttpStatus.OK, StatusCode.CREATE_AUTH_SUCCESS);

            auditLogService.addLog(mfaAuthReqResponseEntity.getBody().getDataObject().getUser().getUserId(),
                    mfaAuthReqResponseEntity.getBody().getDataObject().getUser().getUserName(),
                    mfaAuthReqResponseEntity.getBody().getDataObject().getUser().getEmail(),
                    UserAction.MFA_CREATE_AUTH_REQUEST,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            // User, client IP and creation time are removed from the returned request; the request
            // number and status stay.
            mfaAuthReqResponseEntity.getBody().getDataObject().setUser(null);
            mfaAuthReqResponseEntity.getBody().getDataObject().setAuthClientIp(null);
            mfaAuthReqResponseEntity.getBody().getDataObject().setCreatedOn(null);
            serviceResponse.setData(mfaAuthReqResponseEntity.getBody().getDataObject());

            return serviceResponse;
        }
        else {
            log.error(methodName + "user with userName {} is not available in the system", userName);
            ServiceResponse<MFAAuthReq> serviceResponse = new ServiceResponse<>(HttpStatus.NOT_FOUND, StatusCode.CREATE_AUTH_USER_NOTFOUND);

            auditLogService.addLog(null, null, null, UserAction.MFA_CREATE_AUTH_REQUEST,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;
        }

    }


    @Override
    public ServiceResponse<MFAAuthReq> getAuthStatus(String authRequestNo) {
        String methodName = "getAuthReqStatus :: ";
        log.info(methodName + "starting...");

        // A null request number returns HTTP 400 with no audit entry.
        if (authRequestNo == null) {
            log.error(methodName + "null not allowed for authRequestNo");
            ServiceResponse<MFAAuthReq> serviceResponse= new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);
            return serviceResponse;

        }

        // An unknown or unreadable request number falls to the else branch and answers HTTP 400.
        ResponseEntity<DBResponse<MFAAuthReq>> mfaAuthReqResponseEntity = DbHelper.retrieveMFAAuthRequest(databaseClient, authRequestNo);

        if (mfaAuthReqResponseEntity != null && mfaAuthReqResponseEntity.getBody() != null && mfaAuthReqResponseEntity.getBody().getDataObject() != null) {

            log.info(methodName + "ending...");
            ServiceResponse<MFAAuthReq> serviceResponse= new ServiceResponse<>(HttpStatus.OK, StatusCode.GET_AUTH_SUCCESS);

            auditLogService.addLog(mfaAuthReqResponseEntity.getBody().getDataObject().getUser().getUserId(),
                    mfaAuthReqResponseEntity.getBody().getDataObject().getUser().getUserName(),
                    mfaAuthReqResponseEntity.getBody().getDataObject().getUser().getEmail(), UserAction.MFA_GET_AUTH_STATUS,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            mfaAuthReqResponseEntity.getBody().getDataObject().setUser(null);
            mfaAuthReqResponseEntity.getBody().getDataObject().setAuthClientIp(null);
            mfaAuthReqResponseEntity.getBody().getDataObject().setCreatedOn(null);
            mfaAuthReqResponseEntity.getBody().getDataObject().setUpdatedOn(null);
            serviceResponse.setData(mfaAuthReqResponseEntity.getBody().getDataObject());

            return serviceResponse;

        } else {
            log.error(methodName + "verification code / request number invalid");
            ServiceResponse<MFAAuthReq> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.GET_AUTH_REQUEST_NUMBER_INVALID);

            auditLogService.addLog(null, null, null, UserAction.MFA_GET_AUTH_STATUS,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;
        }

    }


    @Override
    public ServiceResponse<MFAAuthReq> updateAuthReqStatus(String authRequestNo, String deviceId, String status, String confidenceStr) {
        String methodName = "updateAuthReqStatus :: ";
        log.info(methodName + "starting...");

        // The confidence string is mandatory only when isConfidenceEnabled is true; the other
        // three values are always required.
        if (authRequestNo == null || status == null || deviceId == null || (isConfidenceEnabled && confidenceStr == null)) {
            log.error(methodName + "null not allowed for authRequestNo");
            ServiceResponse<MFAAuthReq> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);
            return serviceResponse;
        }


        MFAAuthReqStatus mfaAuthReqStatus;
        try {
            // An unrecognised status string makes getStatus throw. Any exception becomes HTTP 400
            // with an audit entry that has no user fields.
            mfaAuthReqStatus = MFAAuthReqStatus.getStatus(status);

        } catch (Exception e) {
            e.printStackTrace();
            log.error(methodName + "get status failed {}", e.getMessage());
            ServiceResponse<MFAAuthReq> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.UPDATE_AUTH_REQUEST_STATUS_INVALID);

            auditLogService.addLog(null, null, null, UserAction.MFA_UPDATE_AUTH_STATUS,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;
        }


        ResponseEntity<DBResponse<MFAAuthReq>> mfaAuthReqResponseEntity = DbHelper.retrieveMFAAuthRequest(databaseClient, authRequestNo);
        if (mfaAuthReqResponseEntity != null && mfaAuthReqResponseEntity.getBody() != null && mfaAuthReqResponseEntity.getBody().getDataObject() != null) {

            User user = mfaAuthReqResponseEntity.getBody().getDataObject().getUser();

            // Age is now minus createdOn in milliseconds. Past requestExpiry, the stored status is
            // overwritten with EXPIRED and HTTP 408 is returned; this check runs before the
            // PENDING check below.
            long createdBefore = Calendar.getInstance().getTimeInMillis() - mfaAuthReqResponseEntity.getBody().getDataObject().getCreatedOn().getTime();
            if (createdBefore > requestExpiry) {
                log.error(methodName + "verification code expired {}", mfaAuthReqResponseEntity);
                DbHelper.changeAuthRequestStatus(databaseClient, mfaAuthReqResponseEntity.getBody().getDataObject(), MFAAuthReqStatus.EXPIRED);

                ServiceResponse<MFAAuthReq> serviceResponse = new ServiceResponse<>(HttpStatus.REQUEST_TIMEOUT, StatusCode.UPDATE_AUTH_REQUEST_NUMBER_EXPIRE);

                Map<String, Object> criteria = new HashMap<>();
                criteria.put("authStatus", "EXPIRED");

                auditLogService.addLog(user.getUserId(), user.getUserName(), user.getEmail(), UserAction.MFA_UPDATE_AUTH_STATUS,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, criteria),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                return serviceResponse;
            }

            // The confidence check gets the stored request, device id, requested status and
            // confidence string, and is called whatever isConfidenceEnabled is. A false result
            // answers HTTP 409.
            if (!confidence.confirmConfidenceLevel(mfaAuthReqResponseEntity.getBody().getDataObject(),deviceId,mfaAuthReqStatus ,confidenceStr)) {
                log.error(methodName + "confidence mismatched...");
                ServiceResponse<MFAAuthReq> serviceResponse = new ServiceResponse<>(HttpStatus.CONFLICT, StatusCode.UPDATE_AUTH_CONFIDENCE_MISMATCHED);

                Map<String, Object> criteria = new HashMap<>();
                criteria.put("confidence", "MISMATCHED");

                auditLogService.addLog(user.getUserId(), user.getUserName(), user.getEmail(), UserAction.MFA_UPDATE_AUTH_STATUS,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, criteria),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                return serviceResponse;
            }

            // Only a PENDING request can be decided, so a second answer for the same number gets
            // HTTP 409 and the first decision stands.
            if (mfaAuthReqResponseEntity.getBody().getDataObject().getMfaAuthReqStatus() != MFAAuthReqStatus.PENDING) {
                log.error(methodName + "action already taken on this request number...");
                ServiceResponse<MFAAuthReq> serviceResponse = new ServiceResponse<>(HttpStatus.CONFLICT, StatusCode.UPDATE_AUTH_ACTION_ALREADY_TAKEN);

                Map<String, Object> criteria = new HashMap<>();
                criteria.put("authStatus", "EXPIRED");
                if (isConfidenceEnabled) {
                    criteria.put("confidence", "MATCHED");
                }

                auditLogService.addLog(user.getUserId(), user.getUserName(), user.getEmail(), UserAction.MFA_UPDATE_AUTH_STATUS,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, criteria),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                return serviceResponse;
            }

            // The entity is replaced by the result of the status change, so the success check and
            // the response below use what the database returned.
            mfaAuthReqResponseEntity = DbHelper.changeAuthRequestStatus(databaseClient, mfaAuthReqResponseEntity.getBody().getDataObject(), mfaAuthReqStatus);

            log.info(methodName + "db operation completed with response {}", mfaAuthReqResponseEntity);

            // A missing body or data object after the status change answers HTTP 500; the stored
            // status is whatever the database kept.
            if (mfaAuthReqResponseEntity!=null && mfaAuthReqResponseEntity.getBody()!= null && mfaAuthReqResponseEntity.getBody().getDataObject()!= null) {
                log.info(methodName + "ending...");

                ServiceResponse<MFAAuthReq> serviceResponse= new ServiceResponse<>(HttpStatus.OK, StatusCode.UPDATE_AUTH_REQUEST_STATUS_SUCCESS);

                auditLogService.addLog(user.getUserId(), user.getUserName(), user.getEmail(), UserAction.MFA_UPDATE_AUTH_STATUS,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));


                mfaAuthReqResponseEntity.getBody().getDataObject().setUser(null);
                mfaAuthReqResponseEntity.getBody().getDataObject().setAuthClientIp(null);
                mfaAuthReqResponseEntity.getBody().getDataObject().setCreatedOn(null);
                mfaAuthReqResponseEntity.getBody().getDataObject().setUpdatedOn(null);
                serviceResponse.setData(mfaAuthReqResponseEntity.getBody().getDataObject());

                return serviceResponse;
            } else {
                log.error(methodName + "verification code invalid{}", mfaAuthReqResponseEntity);
                ServiceResponse<MFAAuthReq> serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.UPDATE_AUTH_REQUEST_STATUS_FAIL);

                auditLogService.addLog(user.getUserId(), user.getUserName(), user.getEmail(), UserAction.MFA_UPDATE_AUTH_STATUS,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                return serviceResponse;
            }
        } else {
            log.error(methodName + " verification code invalid {}", mfaAuthReqResponseEntity);
            ServiceResponse<MFAAuthReq> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.UPDATE_AUTH_REQUEST_NUMBER_INVALID);

            auditLogService.addLog(null, null, null, UserAction.MFA_UPDATE_AUTH_STATUS,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;
        }

    }


    @Override
    public ServiceResponse<List<BackupCode>> getBackUpCodes(String userName) {
        String methodName = "getBackUpCodes :: ";
        log.info(methodName + "starting...");

        // A null user name returns HTTP 400 without an audit entry.
        if (userName == null) {
            log.error(methodName + "null not permitted for userDBResponse");

            ServiceResponse<List<BackupCode>> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);

            return serviceResponse;
        }

        log.info(methodName + "userName {}", userName);

        ResponseEntity<DBResponse<User>> userDBResponse = DbHelper.findUserInDB(databaseClient, userName);

        if (userDBResponse != null && userDBResponse.getStatusCode() == HttpStatus.OK && userDBResponse.getBody() != null && userDBResponse.getBody().getDataObject() != null) {
            log.info(methodName + "ending...");
            ServiceResponse<List<BackupCode>> serviceResponse;

            // Missing MFA attributes are created as inactive with no codes and saved. The saved
            // user then replaces userDBResponse, so the active check below reads the stored copy.
            if (userDBResponse.getBody().getDataObject().getMfaAttributes() == null) {
                User user = userDBResponse.getBody().getDataObject();
                MFAAttributes mfaAttributes = new MFAAttributes();
                mfaAttributes.setActive(false);
                mfaAttributes.setBackupCodes(null);

                user.setMfaAttributes(mfaAttributes);

                DBRequest<User> userDBRequest = new DBRequest<>();
                userDBRequest.setCrudOperation("UPDATE");
                userDBRequest.setDataObject(user);

                log.info(methodName + "db request object userDBRequest {}", userDBRequest);

                userDBResponse = databaseClient.userCRUD(userDBRequest);

                if (userDBResponse == null || userDBResponse.getBody() == null || userDBResponse.getBody().getDataObject() == null) {
                    log.error(methodName + "failed to save user {}", userDBResponse);
                    serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.BACK_UP_CODE_FAILURE);

                    auditLogService.addLog(user.getUserId(), userName, user.getEmail(), UserAction.MFA_BACKUP_CODE,
                            auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                            serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                    return serviceResponse;
                }
            }
            // Only active MFA exposes the codes, and they are returned as stored, including the
            // used flags and dates of earlier redemptions.
            if (userDBResponse.getBody().getDataObject().getMfaAttributes().isActive()) {
                serviceResponse = new ServiceResponse<>(HttpStatus.OK, StatusCode.BACK_UP_CODE_SUCCESS);
                serviceResponse.setData(userDBResponse.getBody().getDataObject().getMfaAttributes().getBackupCodes());

                auditLogService.addLog(userDBResponse.getBody().getDataObject().getUserId(), userDBResponse.getBody().getDataObject().getUserName(), userDBResponse.getBody().getDataObject().getEmail(),
                        UserAction.MFA_BACKUP_CODE, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            } else {
                // Inactive MFA answers FAILED_DEPENDENCY (424) with no data.
                serviceResponse = new ServiceResponse<>(HttpStatus.FAILED_DEPENDENCY, StatusCode.BACK_UP_CODE_MFA_DISABLED);

                auditLogService.addLog(userDBResponse.getBody().getDataObject().getUserId(), userDBResponse.getBody().getDataObject().getUserName(), userDBResponse.getBody().getDataObject().getEmail(),
                        UserAction.MFA_BACKUP_CODE, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            }

            return serviceResponse;
        } else {
            log.error(methodName + "userDBResponse with userName {} is not available in the system", userName);
            ServiceResponse<List<BackupCode>> serviceResponse = new ServiceResponse<>(HttpStatus.NOT_FOUND, StatusCode.BACK_UP_CODE_USER_INVALID);

            auditLogService.addLog(null, userName, null, UserAction.MFA_BACKUP_CODE,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;
        }
    }

    @Override
    public ServiceResponse<MFAAttributes> getUserMFAStatus(String userName) {
        // No null check on userName is made before the lookup; an absent user or failed lookup
        // answers HTTP 404 with the user name in the audit entry.
        ResponseEntity<DBResponse<User>> userDBResponse = DbHelper.findUserInDB(databaseClient, userName);
        if (userDBResponse == null || userDBResponse.getBody() == null || userDBResponse.getBody().getDataObject() == null) {
            auditLogService.addLog(null, userName, null, UserAction.MFA_GET_USER_MFA_STATUS,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null), false);
            return new ServiceResponse<>(HttpStatus.NOT_FOUND, StatusCode.GET_USER_MFA_STATUS_USER_NOTFOUND);
        }
        User user = userDBResponse.getBody().getDataObject();
        MFAAttributes mfaAttributes = new MFAAttributes();
        // Active only when attributes exist and are active, so a user never given attributes reads
        // as inactive rather than failing.
        mfaAttributes.setActive(user.getMfaAttributes() != null && user.getMfaAttributes().isActive());

        ServiceResponse<MFAAttributes> serviceResponse = new ServiceResponse<>(HttpStatus.OK, StatusCode.GET_USER_MFA_STATUS_SUCCESS);
        serviceResponse.setData(mfaAttributes);
        auditLogService.addLog(user.getUserId(), user.getUserName(), user.getEmail(), UserAction.MFA_GET_USER_MFA_STATUS,
                auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null), true);
        return serviceResponse;
    }

    @Override
    public ServiceResponse<BackupCode> verifyAuthCode(String requestNumber, String backupCodeStr) {
        String methodName = "verifyAuthCode :: ";
        log.info(methodName + "starting...");

        // Both values are required; a missing one returns HTTP 400 with no audit entry.
        if (requestNumber == null || backupCodeStr == null) {
            log.error(methodName + "null not permitted for user");
            ServiceResponse<BackupCode> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);

            return serviceResponse;
        }

        log.info(methodName + "requestNumber {}", requestNumber);

        ResponseEntity<DBResponse<MFAAuthReq>> mfaAuthReqResponseEntity = DbHelper.retrieveMFAAuthRequest(databaseClient, requestNumber);
        if (mfaAuthReqResponseEntity != null && mfaAuthReqResponseEntity.getBody() != null && mfaAuthReqResponseEntity.getBody().getDataObject() != null) {

            MFAAuthReq mfaAuthReq = mfaAuthReqResponseEntity.getBody().getDataObject();

            User user = mfaAuthReq.getUser();

            // A request already decided, expired or otherwise not PENDING is refused with the
            // expiry status code and no state change.
            if (mfaAuthReq.getMfaAuthReqStatus() != MFAAuthReqStatus.PENDING) {
                log.error(methodName + "verification code already expired {}", mfaAuthReqResponseEntity);
                ServiceResponse<BackupCode> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.UPDATE_AUTH_REQUEST_NUMBER_EXPIRE);

                auditLogService.addLog(user.getUserId(), user.getUserName(), user.getEmail(), UserAction.MFA_VERIFY_AUTH_CODE,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                return serviceResponse;
            }

            // The same millisecond-age rule as updateAuthReqStatus. A request older than
            // requestExpiry is written as EXPIRED and HTTP 400 is returned.
            long createdBefore = Calendar.getInstance().getTimeInMillis() - mfaAuthReq.getCreatedOn().getTime();
            if (createdBefore > requestExpiry || mfaAuthReq.getMfaAuthReqStatus() != MFAAuthReqStatus.PENDING) {
                log.error(methodName + "verification code already expired {}", mfaAuthReqResponseEntity);
                DbHelper.changeAuthRequestStatus(databaseClient, mfaAuthReq, MFAAuthReqStatus.EXPIRED);

                ServiceResponse<BackupCode> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.UPDATE_AUTH_REQUEST_NUMBER_EXPIRE);

                auditLogService.addLog(user.getUserId(), user.getUserName(), user.getEmail(), UserAction.MFA_VERIFY_AUTH_CODE,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                return serviceResponse;
            }

            // Attempt limit. With maxAttempts 5 and usedCount 5, the request is marked EXPIRED and
            // refused. Requests without attributes skip this test until the first failed check
            // creates them.
            if (mfaAuthReq.getMfaAuthReqAttributes()!= null && mfaAuthReq.getMfaAuthReqAttributes().getUsedCount() >= maxAttempts) {
                log.error(methodName + "request used max times allowed {}", mfaAuthReqResponseEntity);
                DbHelper.changeAuthRequestStatus(databaseClient, mfaAuthReq, MFAAuthReqStatus.EXPIRED);
                ServiceResponse<BackupCode> serviceResponse =new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.UPDATE_AUTH_REQUEST_MAX_ATTEMPT_EXCEEDS);

                auditLogService.addLog(user.getUserId(), user.getUserName(), user.getEmail(), UserAction.MFA_VERIFY_AUTH_CODE,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                return serviceResponse;
            }

            // Tracks which kind of code matched: "NONE", "OTP" or "BACKUP_CODE". Later steps
            // choose the stored status from this value.
            String authCodeValid = "NONE";
            try {
                // Only the hash of the emailed password is stored, by requestOneTimePass, so the
                // supplied code is hashed the same way and compared with it.
                if (mfaAuthReq.getMfaAuthReqAttributes() != null && Hashing.getHashedString(backupCodeStr)
                        .equals(mfaAuthReq.getMfaAuthReqAttributes().getOtp())) {
                    authCodeValid = "OTP";
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            List<BackupCode> backupCodeList = null;

            if (user.getMfaAttributes()!= null) {
                backupCodeList = user.getMfaAttributes().getBackupCodes();
            }

            // Backup codes are tried only when the OTP did not match, and they are compared in
            // plain form. The first code equal to the input decides the outcome.
            if (backupCodeList != null && authCodeValid.equals("NONE")) {
                for (BackupCode backupCode :backupCodeList) {
                    if (backupCode.getCode().equals(backupCodeStr)) {
                        // An unused match is marked used with today's date. A match that was
                        // already used ends the call with HTTP 409, without counting an attempt.
                        if (!backupCode.isUsed()) {
                            backupCode.setUsedDate(Calendar.getInstance().getTime());
                            backupCode.setUsed(true);

                            authCodeValid = "BACKUP_CODE";
                            break;
                        }else{
                            log.error(methodName + "failed to validate the auth code for user {}", user);
                            ServiceResponse<BackupCode> serviceResponse = new ServiceResponse<>(HttpStatus.CONFLICT,
                                    StatusCode.VERIFY_AUTH_CODE_VERIFICATION_DETAILS_INUSE);

                            auditLogService.addLog(user.getUserId(), user.getUserName(), user.getEmail(),
                                    UserAction.MFA_VERIFY_AUTH_CODE,
                                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                            return serviceResponse;
                        }
                    }
                }

                // The used flag must be saved before the request is accepted. If the user save
                // fails, the call answers HTTP 500 and the request stays PENDING.
                if (authCodeValid.equals("BACKUP_CODE")) {
                    user.getMfaAttributes().setBackupCodes(backupCodeList);

                    DBRequest<User> userDBRequest = new DBRequest<>();
                    userDBRequest.setCrudOperation("UPDATE");
                    userDBRequest.setDataObject(user);

                    log.info(methodName + "db request object userDBRequest {}", userDBRequest);

                    ResponseEntity<DBResponse<User>> savedUser = databaseClient.userCRUD(userDBRequest);

                    if (savedUser == null || savedUser.getBody() == null || savedUser.getBody().getDataObject() == null) {
                        log.error(methodName + "failed to save user {}", savedUser);
                        ServiceResponse<BackupCode> serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.VERIFY_AUTH_CODE_VALIDATION_FAIL);

                        auditLogService.addLog(user.getUserId(), user.getUserName(), user.getEmail(), UserAction.MFA_VERIFY_AUTH_CODE,
                                auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                                serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                        return serviceResponse;
                    }
                }
            }

            if (!authCodeValid.equals("NONE")) {
                DBRequest<MFAAuthReq> mfaAuthReqDBRequest = new DBRequest<>();
                mfaAuthReqDBRequest.setCrudOperation("UPDATE");

                // The accepted status records which path succeeded, so history can tell OTP from
                // backup-code acceptance.
                if (authCodeValid.equals("OTP")) {
                    mfaAuthReq.setMfaAuthReqStatus(MFAAuthReqStatus.ACCEPTED_WITH_OTP);
                }
                if (authCodeValid.equals("BACKUP_CODE")) {
                    mfaAuthReq.setMfaAuthReqStatus(MFAAuthReqStatus.ACCEPTED_WITH_BACKUP);
                }

                MFAAuthReqAttributes mfaAuthReqAttributes = mfaAuthReq.getMfaAuthReqAttributes();
                // usedCount grows on success too, but only if attributes already exist; a request
                // accepted by backup code before any OTP was issued keeps none.
                if (mfaAuthReqAttributes != null) {
                    mfaAuthReqAttributes.setUsedCount(mfaAuthReqAttributes.getUsedCount() + 1);
                    mfaAuthReq.setMfaAuthReqAttributes(mfaAuthReqAttributes);
                }
                mfaAuthReq.setUpdatedOn(Calendar.getInstance().getTime());
                mfaAuthReqDBRequest.setDataObject(mfaAuthReq);

                log.info(methodName + "db request object mfaAuthReqDBRequest {}", mfaAuthReqDBRequest);
                // The update response is logged but not checked; the caller gets HTTP 200 once a
                // code matched.
                mfaAuthReqResponseEntity = databaseClient.mfaAuthReqCRUD(mfaAuthReqDBRequest);
                log.info(methodName + "db operation completed with response {}", mfaAuthReqResponseEntity);

                log.info(methodName + "ending...");
                ServiceResponse<BackupCode> serviceResponse = new ServiceResponse<>(HttpStatus.OK, StatusCode.VERIFY_AUTH_CODE_SUCCESS);

                auditLogService.addLog(user.getUserId(), user.getUserName(), user.getEmail(), UserAction.MFA_VERIFY_AUTH_CODE,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                return serviceResponse;
            } else {
                log.error(methodName + "code invalid");
                //Update Max tries

                DBRequest<MFAAuthReq> mfaAuthReqDBRequest = new DBRequest<>();
                mfaAuthReqDBRequest.setCrudOperation("UPDATE");

                // A failed check creates attributes when missing so the count is kept, letting
                // repeated wrong codes reach maxAttempts. With limit 5, the sixth call after five
                // wrong codes is refused.
                MFAAuthReqAttributes mfaAuthReqAttributes = mfaAuthReq.getMfaAuthReqAttributes() != null ? mfaAuthReq.getMfaAuthReqAttributes() : new MFAAuthReqAttributes();
                if (mfaAuthReqAttributes != null) {
                    mfaAuthReqAttributes.setUsedCount(mfaAuthReqAttributes.getUsedCount() + 1);
                    mfaAuthReq.setMfaAuthReqAttributes(mfaAuthReqAttributes);
                }
                mfaAuthReq.setUpdatedOn(Calendar.getInstance().getTime());
                mfaAuthReqDBRequest.setDataObject(mfaAuthReq);

                log.info(methodName + "db request object mfaAuthReqDBRequest {}", mfaAuthReqDBRequest);

                mfaAuthReqResponseEntity = databaseClient.mfaAuthReqCRUD(mfaAuthReqDBRequest);
                log.info(methodName + "db operation completed with response {}", mfaAuthReqResponseEntity);

                ServiceResponse<BackupCode> serviceResponse= new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.VERIFY_AUTH_CODE_INVALID);

                auditLogService.addLog(user.getUserId(), user.getUserName(), user.getEmail(), UserAction.MFA_VERIFY_AUTH_CODE,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                return serviceResponse;
            }
        } else {
            log.error(methodName + "verification code invalid{}", mfaAuthReqResponseEntity);
            ServiceResponse<BackupCode> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.VERIFY_AUTH_CODE_VERIFICATION_DETAILS_INVALID);

            auditLogService.addLog(null, null, null, UserAction.MFA_VERIFY_AUTH_CODE,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;
        }
    }

    @Override
    public ServiceResponse<BackupCode> requestOneTimePass(String requestNumber) {
        String methodName = "requestOneTimePass :: ";
        log.info(methodName + "starting...");

        if (requestNumber == null) {
            log.error(methodName + "null not permitted for user");
            ServiceResponse<BackupCode> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);

            return serviceResponse;
        }

        log.info(methodName + "requestNumber {}", requestNumber);

        ResponseEntity<DBResponse<MFAAuthReq>> mfaAuthReqResponseEntity = DbHelper.retrieveMFAAuthRequest(databaseClient, requestNumber);
        if (mfaAuthReqResponseEntity != null && mfaAuthReqResponseEntity.getBody() != null && mfaAuthReqResponseEntity.getBody().getDataObject() != null) {

            MFAAuthReq mfaAuthReq = mfaAuthReqResponseEntity.getBody().getDataObject();
            User user = mfaAuthReq.getUser();

            // A request with no user cannot be emailed, so it is treated like an unknown request
            // number.
            if (user == null) {
                log.error(methodName + "verification code invalid{}", mfaAuthReqResponseEntity);
                ServiceResponse<BackupCode> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.REQ_OTP_DETAILS_INVALID);

                auditLogService.addLog(null, null, null, UserAction.MFA_REQ_OTP,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                return serviceResponse;
            }

            // The plain password exists only in this method and the email. It replaces any earlier
            // hash, so only the latest emailed password can match.
            String otp = new RandomString().nextString();

            MFAAuthReqAttributes mfaAuthReqAttributes = mfaAuthReq.getMfaAuthReqAttributes() != null ? mfaAuthReq.getMfaAuthReqAttributes() : new MFAAuthReqAttributes();

            try {
                mfaAuthReqAttributes.setOtp(Hashing.getHashedString(otp));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // A null hash after the try block means nothing could be stored for comparison, so the
            // call stops with HTTP 500 before saving or emailing.
            if (mfaAuthReqAttributes.getOtp() == null) {
                ServiceResponse<BackupCode> serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.SYSTEM_INTERNAL_ERROR);
                return serviceResponse;
            }

            mfaAuthReq.setMfaAuthReqAttributes(mfaAuthReqAttributes);

            // The hash is saved before the email is sent, so a failed email still leaves the new
            // password stored on the request.
            DBRequest<MFAAuthReq> mfaAuthReqDBRequest = new DBRequest<>();
            mfaAuthReqDBRequest.setCrudOperation("UPDATE");
            mfaAuthReqDBRequest.setDataObject(mfaAuthReq);

            log.info(methodName + "db request object mfaAuthReqDBRequest {}", mfaAuthReqDBRequest);
            mfaAuthReqResponseEntity = databaseClient.mfaAuthReqCRUD(mfaAuthReqDBRequest);
            log.info(methodName + "db operation completed with response {}", mfaAuthReqResponseEntity);


            Map<String, Object> payload = new HashMap<>();
            // The template service takes the recipients as a String array under "to" and the
            // template values under "placeholders".
            payload.put("to", new String[]{user.getEmail()});

            Map<String, String> placeholders = new HashMap<>();
            placeholders.put(EmailPlaceholders.FIRST_NAME, user.getFirstName());
            placeholders.put(EmailPlaceholders.LAST_NAME, user.getLastName());
            placeholders.put(EmailPlaceholders.EMAIL, user.getEmail());
            placeholders.put(EmailPlaceholders.OTP, otp);
            placeholders.put(EmailPlaceholders.USERNAME, user.getUserName());

            // The current date, formatted with Constants.DATE_FORMAT, fills the CUR_DATE
            // placeholder of the OTP email template.
            DateFormat dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT);
            String strDate = dateFormat.format(Calendar.getInstance().getTime());
            placeholders.put(EmailPlaceholders.CUR_DATE, strDate);
            payload.put("placeholders", placeholders);

            log.info(methodName + "sending email with otp...");
            Map<?, ?> map = emailService.sendEmail(EmailTemplateName.MFA_OTP_VERIFICATION.toString(), payload);
            log.debug(methodName + "email sent with status: {}", map);

            // A null reply from the email service is taken as a failed send and answers HTTP 500.
            // The audit entries on this path carry no user fields.
            if (map == null) {
                ServiceResponse<BackupCode> serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.SEND_EMAIL_FAILED);

                auditLogService.addLog(null, null, null, UserAction.MFA_REQ_OTP,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                return serviceResponse;
            }
            log.info(methodName + "ending...");
            ServiceResponse<BackupCode> serviceResponse = new ServiceResponse<>(HttpStatus.OK, StatusCode.REQ_OTP_SUCCESS);

            auditLogService.addLog(null, null, null, UserAction.MFA_REQ_OTP,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;
        } else {
            log.error(methodName + "verification code invalid{}", mfaAuthReqResponseEntity);
            ServiceResponse<BackupCode> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.REQ_OTP_DETAILS_INVALID);
            return serviceResponse;
        }
    }

    @Override
    public ServiceResponse<List<MFAAuthReq>> history(String username, String deviceId, String confidenceStr, DBFilter filterPayload) {
        String methodName = "history :: ";
        log.info(methodName + "starting...");

        ServiceResponse<List<MFAAuthReq>> serviceResponse;

        // User name and device id are required; confidence is not checked for null here, and its
        // handling is left to confirmConfidenceLevel.
        if (username == null || deviceId == null) {
            log.error(methodName + "null not permitted for username & deviceId");
            serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);

            auditLogService.addLog(null, null, null, UserAction.MFA_HISTORY,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;
        }

        // The confidence check runs before any user lookup, so a mismatch answers HTTP 409 without
        // revealing whether the user exists.
        if (!confidence.confirmConfidenceLevel(username, deviceId, confidenceStr)) {
            log.error(methodName + "confidence mismatched...");
            serviceResponse = new ServiceResponse<>(HttpStatus.CONFLICT, StatusCode.HISTORY_USER_DEVICE_MISMATCHED);

            Map<String, Object> criteria = new HashMap<>();
            criteria.put("confidence", "MISMATCHED");

            auditLogService.addLog(null, null, null, UserAction.MFA_HISTORY,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, criteria),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;
        }

        log.info(methodName + "username {}", username);

        ResponseEntity<DBResponse<User>> userResponseEntity = DbHelper.findUserInDB(databaseClient, username);

        if (userResponseEntity != null && userResponseEntity.getStatusCode() == HttpStatus.OK && userResponseEntity.getBody() != null && userResponseEntity.getBody().getDataObject() != null) {

            User ivUser = userResponseEntity.getBody().getDataObject();

            // Requests are selected by the user's numeric id, with the caller's filter passed
            // unchanged to the database service.
            DBRequest<MFAAuthReq> mfaAuthReqDBRequest = new DBRequest<>();
            mfaAuthReqDBRequest.setCrudOperation("GET");
            mfaAuthReqDBRequest.setFindByKey("userId");
            mfaAuthReqDBRequest.setFindByValue(String.valueOf(ivUser.getUserId()));
            mfaAuthReqDBRequest.setDbFilter(filterPayload);

            log.info(methodName + "db request object mfaAuthReqDBRequest {}", mfaAuthReqDBRequest);
            ResponseEntity<DBResponse<List<MFAAuthReq>>> mfaAuthReqResponseEntity = databaseClient.multipleMfaAuthReqCRUD(mfaAuthReqDBRequest);
            log.info(methodName + "db operation completed with response {}", mfaAuthReqResponseEntity);


            if (mfaAuthReqResponseEntity != null && mfaAuthReqResponseEntity.getBody() != null && mfaAuthReqResponseEntity.getBody().getDataObject() != null) {
                log.info(methodName + "ending...");

                serviceResponse = new ServiceResponse<>(HttpStatus.OK, StatusCode.HISTORY_FOUND_SUCCESS);

                List<MFAAuthReq> authReqList = mfaAuthReqResponseEntity.getBody().getDataObject();
                authReqList.forEach(mfaAuthReq -> {
                    mfaAuthReq.setUser(null);
                    mfaAuthReq.setAuthClientIp(null);
                    mfaAuthReq.setMfaAuthReqAttributes(null);
                    // A PENDING request older than requestExpiry is shown as EXPIRED. This changes
                    // only the returned copy; nothing is written back.
                    if (mfaAuthReq.getMfaAuthReqStatus() == MFAAuthReqStatus.PENDING) {
                        long createdBefore = Calendar.getInstance().getTimeInMillis() - mfaAuthReq.getCreatedOn().getTime();
                        if (createdBefore > requestExpiry) {
                            mfaAuthReq.setMfaAuthReqStatus(MFAAuthReqStatus.EXPIRED);
                        }
                    }
                });
                serviceResponse.setData(authReqList);

                // Counts are set only for filtered calls: totalCount is the database's total match
                // count and count is the size of the returned list.
                if (filterPayload != null) {
                    serviceResponse.setTotalCount(mfaAuthReqResponseEntity.getBody().getTotalCount());
                    serviceResponse.setCount(authReqList.size());
                }

                auditLogService.addLog(ivUser.getUserId(), ivUser.getUserName(), ivUser.getEmail(),
                        UserAction.MFA_HISTORY, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                log.info(methodName + "ending...");
                return serviceResponse;
            } else {
                // A missing body or list answers HTTP 400 with HISTORY_NOT_FOUND, rather than an
                // empty list.
                log.error(methodName + "verification code invalid{}", mfaAuthReqResponseEntity);
                serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.HISTORY_NOT_FOUND);

                auditLogService.addLog(ivUser.getUserId(), ivUser.getUserName(), ivUser.getEmail(), UserAction.MFA_HISTORY,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                return serviceResponse;
            }
        } else {
            log.error(methodName + "user with user info {} is not available in the system", username);
            serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.HISTORY_INVALID_USER);

            auditLogService.addLog(null, null, null, UserAction.MFA_HISTORY,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;
        }
    }


    @Override
    public ServiceResponse<Map> disableMFA(String sub, String token) {
        String methodName = "disableMFA :: ";
        log.info(methodName + "starting...");

        ServiceResponse<Map> serviceResponse;

        // A null sub answers HTTP 400 with the invalid-user code and an audit entry that has no
        // user fields.
        if (sub == null) {
            log.error(methodName + "null not permitted for user");
            serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.DISABLE_MFA_INVALID_USER);

            auditLogService.addLog(null, null, null, UserAction.MFA_DISABLE,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;
        }

        log.info(methodName + "sub {}", sub);

        DBRequest<User> userDBRequest = new DBRequest<>();
        userDBRequest.setCrudOperation("GET");
        userDBRequest.setFindByKey("sub");
        userDBRequest.setFindByValue(sub);

        log.info(methodName + "db request object userDBRequest {}", userDBRequest);

        ResponseEntity<DBResponse<User>> userResponseEntity = databaseClient.userCRUD(userDBRequest);
        log.info(methodName + "db operation completed with response {}", userResponseEntity);

        if (userResponseEntity != null && userResponseEntity.getStatusCode() == HttpStatus.OK && userResponseEntity.getBody() != null && userResponseEntity.getBody().getDataObject() != null) {
            // The external change comes first. If it returns null, the call answers HTTP 500 and
            // the local devices and attributes are left untouched.
            Map map = pingService.changeMFAStatus(sub, "none", token);
            if (map == null) {
                log.error(methodName + "unable to disable mfa in target system.");
                serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.DISABLE_MFA_FAIL);

                Map<String, Object> criteria = new HashMap<>();

                auditLogService.addLog(userResponseEntity.getBody().getDataObject().getUserId(),
                        userResponseEntity.getBody().getDataObject().getUserName(),
                        userResponseEntity.getBody().getDataObject().getEmail(), UserAction.MFA_DISABLE,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, criteria),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                return serviceResponse;
            }

            DBRequest<Device> deleteDBRequest = new DBRequest<>();
            deleteDBRequest.setCrudOperation("DELETE");
            deleteDBRequest.setFindByKey("userId");
            deleteDBRequest.setFindByValue(String.valueOf(userResponseEntity.getBody().getDataObject().getUserId()));

            log.info(methodName + "data delete object UserDevice {}", deleteDBRequest);

            // Every device of the user is deleted by user id; the delete response is only logged
            // and does not affect the outcome.
            ResponseEntity removeUserDevice = databaseClient.userDeviceCRUD(deleteDBRequest);

            log.info(methodName + "db operation completed with response {}", removeUserDevice);


            // The attributes are replaced entirely, so the backup codes are dropped; enabling MFA
            // again later creates a fresh set.
            MFAAttributes mfaAttributes = new MFAAttributes();
            mfaAttributes.setActive(false);
            mfaAttributes.setBackupCodes(null);

            log.info(methodName + "data update object mfaAttributes {}", mfaAttributes);

            User user = userResponseEntity.getBody().getDataObject();
            user.setMfaAttributes(mfaAttributes);

            log.info(methodName + "data update object User {}", user);

            userDBRequest = new DBRequest<>();
            userDBRequest.setCrudOperation("UPDATE");
            userDBRequest.setDataObject(user);

            log.info(methodName + "db request object userDBRequest {}", userDBRequest);

            ResponseEntity<DBResponse<User>> savedUser = databaseClient.userCRUD(userDBRequest);

            if (savedUser != null && savedUser.getBody() != null && savedUser.getBody().getDataObject() != null) {
                serviceResponse = new ServiceResponse<>(HttpStatus.OK, StatusCode.DISABLE_MFA_SUCCESS);

                auditLogService.addLog(userResponseEntity.getBody().getDataObject().getUserId(),
                        userResponseEntity.getBody().getDataObject().getUserName(),
                        userResponseEntity.getBody().getDataObject().getEmail(), UserAction.MFA_DISABLE,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                log.debug("completed audit log entry... time is {}:", Calendar.getInstance().getTimeInMillis());

                return serviceResponse;
            }

            log.error(methodName + "failed to save user {}", savedUser);
            // A failed user save answers with the device-update failure code, although the devices
            // have already been deleted at that point.
            serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.DEVICE_UPDATE_FAIL);

            auditLogService.addLog(userResponseEntity.getBody().getDataObject().getUserId(),
                    userResponseEntity.getBody().getDataObject().getUserName(),
                    userResponseEntity.getBody().getDataObject().getEmail(), UserAction.MFA_DISABLE,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;

        } else {
            log.error(methodName + "user with user info {} is not available in the system", sub);
            serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.DISABLE_MFA_INVALID_USER);

            auditLogService.addLog(null, null, null, UserAction.MFA_DISABLE,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;
        }
    }

    /**
     * Sets MFA active for the user and saves the user. It first reports the completed enrollment
     * types to pingService; that report's failure is only logged, so the return value reflects
     * only the user save.
     */
    private boolean enableMFAForUser(User user) {
        String methodName = "enableMFAForUser ::";

        enableMFAInPing(databaseClient, user);

        MFAAttributes mfaAttributes = new MFAAttributes();
        mfaAttributes.setActive(true);

        // Existing non-empty backup codes are kept, so enabling a second MFA type does not reissue
        // the codes the user already has.
        if (user.getMfaAttributes() != null && user.getMfaAttributes().getBackupCodes() != null && user.getMfaAttributes().getBackupCodes().size() > 0) {
            mfaAttributes.setBackupCodes(user.getMfaAttributes().getBackupCodes());
        } else {
            List<BackupCode> backupCodeList = new ArrayList<>();

            // New codes start unused with today's date. With backUpCodeCount 10 and
            // backUpCodeLength 8 this creates ten 8-character codes.
            for (int i = 0; i < backUpCodeCount; i++) {
                BackupCode backupCode = new BackupCode();
                backupCode.setCreatedDate(Calendar.getInstance().getTime());

                backupCode.setUsed(false);
                backupCode.setCode(SecurityVCode.vCodeGenerate(backUpCodeLength));

                backupCodeList.add(backupCode);
            }

            log.info(methodName + "backup codes are generated successfully. Size: {}", backupCodeList.size());

            mfaAttributes.setBackupCodes(backupCodeList);
        }
        // The user's MFA attributes are replaced wholesale with the new active attributes; no
        // other field of the old attributes is copied.
        user.setMfaAttributes(mfaAttributes);

        log.info(methodName + "data insert object Device {}", user);

        DBRequest<User> userDBRequest = new DBRequest<>();
        userDBRequest.setCrudOperation("UPDATE");
        userDBRequest.setDataObject(user);

        log.info(methodName + "db request object userDBRequest {}", userDBRequest);

        ResponseEntity<DBResponse<User>> savedUser = databaseClient.userCRUD(userDBRequest);

        if (savedUser != null && savedUser.getBody() != null && savedUser.getBody().getDataObject() != null) {
            return true;
        }

        log.error(methodName + "failed to save user {}", savedUser);
        return false;
    }

    /**
     * Builds a "+"-joined list of the user's COMPLETED enrollment types and sends it to
     * pingService under the user's name with no token. With no completed type the value is "none".
     */
    private void enableMFAInPing(DatabaseClient databaseClient, User user) {
        String methodName = "enableMFAInPing ::";
        List<MFAEnrollment> mfaEnrollmentList = DbHelper.retrieveMFAEnrollments(databaseClient, user.getUserId());
        Set<MFAType> namesList = null;
        if(mfaEnrollmentList != null) {
            // Enrollments that are not COMPLETED map to UNKNOWN. Collecting into a set drops
            // duplicates, so two completed TOTP enrollments report TOTP once.
            namesList = mfaEnrollmentList.stream().map((MFAEnrollment mfaEnrollment) -> {
                if(mfaEnrollment.getMfaConfigReqStatus().equals(MFAConfigReqStatus.COMPLETED)) {
                    return mfaEnrollment.getMfaType();
                }
                return MFAType.UNKNOWN;
            }).collect(Collectors.toSet());
        }

        if(namesList != null) {
            // Removing UNKNOWN leaves only completed types; an empty set keeps the "none" value.
            namesList.remove(MFAType.UNKNOWN);
        }

        StringBuilder mfaTypeStr = new StringBuilder("none");

        // The first type replaces "none" and later ones are appended after "+", giving for example
        // TOTP+PUSH. The order follows the set's iteration order, which Collectors.toSet does not
        // fix.
        if(namesList != null) {
            for (MFAType mfaType : namesList) {
                if(mfaTypeStr.toString().equals("none")){
                    mfaTypeStr = new StringBuilder(mfaType.toString());
                }else {
                    mfaTypeStr.append("+").append(mfaType.toString());
                }
            }
        }
        // A null reply is only logged here; the caller goes on to save the user as active.
        Map map = pingService.changeMFAStatus(user.getUserName(),mfaTypeStr.toString(), null);
        if(map==null){
            log.error(methodName+"unable to enable mfa in target system for user {}", user.getUserName());
        }
    }

    @Override
    public ServiceResponse<?> deleteUserMFATypeByMfaId(String realm, String mfaId, String username) {
        String methodName = "deleteUserMFATypeByMfaId ::";
        log.info(methodName + "starting...");



        ResponseEntity<DBResponse<User>> userResponseEntity = DbHelper.findUserInDB(databaseClient, username);

        if (userResponseEntity != null && userResponseEntity.getStatusCode() == HttpStatus.OK && userResponseEntity.getBody() != null && userResponseEntity.getBody().getDataObject() != null) {
            ResponseEntity<DBResponse<MFAEnrollment>> getMFAEnrollment = DbHelper.retrieveMFAEnrollment(databaseClient, mfaId);

            if (getMFAEnrollment != null && getMFAEnrollment.getStatusCode() == HttpStatus.OK && getMFAEnrollment.getBody() != null && getMFAEnrollment.getBody().getDataObject() != null) {
                String userDB = getMFAEnrollment.getBody().getDataObject().getUser().getUserName();
                // An enrollment owned by another user name is refused with HTTP 400 before
                // anything is deleted.
                if (!userDB.equals(username)) {
                    log.error(methodName + "MFA Id {} is not matching with the user {} ", mfaId, username);
                    ServiceResponse<?> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.DELETE_BY_MFA_ID_MISMATCH);

                    auditLogService.addLog(null, null, null, UserAction.MFA_UPDATE_DEVICE,
                            auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                            serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                    return serviceResponse;
                }
                ResponseEntity<DBResponse<MFAEnrollment>> mfaEnrollmentResponseEntity = DbHelper.deleteEnrollementById(databaseClient, mfaId);

                // Success needs status 200 and a body. Any other reply answers HTTP 404 with the
                // remove-devices invalid-user code.
                if (mfaEnrollmentResponseEntity != null && mfaEnrollmentResponseEntity.getStatusCode() == HttpStatus.OK && mfaEnrollmentResponseEntity.getBody() != null) {
                    log.info(methodName + "ending...");
                    return new ServiceResponse<>(HttpStatus.OK, StatusCode.DEVICE_UPDATE_SUCCESS);
                } else {
                    log.error(methodName + "error removing MFA Type with Id {} ", mfaId);
                    ServiceResponse<?> serviceResponse = new ServiceResponse<>(HttpStatus.NOT_FOUND, StatusCode.REMOVE_MY_DEVICES_USER_INVALID);

                    auditLogService.addLog(null, null, null, UserAction.MFA_UPDATE_DEVICE,
                            auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                            serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                    return serviceResponse;
                }

            } else {
                log.error(methodName + "error getting MFA Type with Id {} ", mfaId);
                ServiceResponse<?> serviceResponse = new ServiceResponse<>(HttpStatus.NOT_FOUND, StatusCode.DELETE_BY_MFA_ID_NOTFOUND);

                auditLogService.addLog(null, null, null, UserAction.MFA_UPDATE_DEVICE,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                return serviceResponse;
            }

        } else {
            log.error(methodName + "user with user info {} is not available in the system", username);
            ServiceResponse<?> serviceResponse = new ServiceResponse<>(HttpStatus.NOT_FOUND, StatusCode.REMOVE_MY_DEVICES_USER_INVALID);

            auditLogService.addLog(null, username, null, UserAction.USER_DEVICE_GET, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.USER_DEVICE, null), serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return serviceResponse;
        }
    }

    @Override
    public ServiceResponse<?> deleteUserMFATypeByType(String realm, String username, String mfaType) {
        String methodName = "deleteUserMFATypeByType ::";
        log.info(methodName + "starting...");

        ResponseEntity<DBResponse<User>> userResponseEntity = DbHelper.findUserInDB(databaseClient, username);

        if (userResponseEntity != null && userResponseEntity.getStatusCode() == HttpStatus.OK && userResponseEntity.getBody() != null && userResponseEntity.getBody().getDataObject() != null) {
            User user = userResponseEntity.getBody().getDataObject();
            long userId = user.getUserId();

            // The existing enrollments of the type are fetched first only to tell "nothing to
            // delete" (HTTP 404) apart from a failed delete (HTTP 500).
            List<MFAEnrollment> mfaEnrollmentList = DbHelper.findEnrollementsByUserIdAndMFAType(databaseClient, userId, mfaType);
            if (mfaEnrollmentList != null && mfaEnrollmentList.size() > 0) {
                ResponseEntity<DBResponse<MFAEnrollment>> deleteUserMFAConfigRequestsResp = DbHelper.deleteEnrollementByUserIdAndMFAType(databaseClient, userId, mfaType);

                if (deleteUserMFAConfigRequestsResp != null && deleteUserMFAConfigRequestsResp.getStatusCode() == HttpStatus.OK && deleteUserMFAConfigRequestsResp.getBody() != null) {

                    //---------------------Delete Push Notification register if any associated-----------------//
                    if (MFAType.getType(mfaType) == MFAType.PUSH) {
                        // Removing PUSH also deletes all the user's devices by user id, whatever
                        // their type; the delete response is not read.
                        DBRequest<Device> deleteDevice = new DBRequest<>();
                        deleteDevice.setCrudOperation("DELETE");
                        deleteDevice.setFindByKey("userId");
                        deleteDevice.setFindByValue(userId + "");

                        log.info(methodName + "data get object deleteDevice {}", deleteDevice);
                        databaseClient.userDeviceCRUD(deleteDevice);
                    }
                    log.info(methodName + "ending...");
                    return new ServiceResponse<>(HttpStatus.OK, StatusCode.DEVICE_UPDATE_SUCCESS);
                } else {
                    log.error(methodName + "error removing MFA Types for user {} ", username);
                    ServiceResponse<?> serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.REMOVE_MY_DEVICES_USER_INVALID);

                    auditLogService.addLog(null, username, null, UserAction.MFA_UPDATE_DEVICE,
                            auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.USER_DEVICE, null),
                            serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
                    return serviceResponse;
                }
            } else {
                log.error(methodName + "error removing MFA Types for user {} ", username);
                ServiceResponse<?> serviceResponse = new ServiceResponse<>(HttpStatus.NOT_FOUND, StatusCode.DELETE_BY_MFA_TYPE_NOTFOUND);

                auditLogService.addLog(null, username, null, UserAction.MFA_UPDATE_DEVICE,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.USER_DEVICE, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

                return serviceResponse;
            }

        } else {
            log.error(methodName + "user with user info {} is not available in the system", username);
            ServiceResponse<?> serviceResponse = new ServiceResponse<>(HttpStatus.NOT_FOUND, StatusCode.REMOVE_MY_DEVICES_USER_INVALID);

            auditLogService.addLog(null, username, null, UserAction.USER_DEVICE_GET, auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.USER_DEVICE, null), serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
            return serviceResponse;
        }
    }


    /**
     * Returns the first non-null enrollment of the given type in list order, or null for a null
     * list or no match. generateQRCode treats null as a reason to create a new enrollment.
     */
    private MFAEnrollment findMFAEnrollmentByMFAType(List<MFAEnrollment> mfaEnrollmentList, MFAType mfaType) {
        if (mfaEnrollmentList == null)
            return null;
        for (MFAEnrollment mfaEnrollment : mfaEnrollmentList) {
            if (mfaEnrollment != null && mfaEnrollment.getMfaType() == mfaType) {
                return mfaEnrollment;
            }
        }
        return null;
    }


    /**
     * Validates a TOTP or HOTP code against the user's enrollments;
     * a PUSH enrollment reached in the processing order starts an auth request instead.
     *
     * @param username
     * @param code
     * @param realm
     * @return
     */
    @Override
    public ServiceResponse<?> validateOTPCode(String username, String code, String realm) {
        // A null code, a null user name and an unrecognised realm are each refused with HTTP 400
        // and an audit entry that has no user fields.
        String methodName = "validateOTPCode :: ";
        log.info(methodName + "starting...");
        ServiceResponse<VerifyCodeResponse> serviceResponse = null;
        if (code == null) {
            log.error(methodName + "null not permitted for code");
            serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);


            auditLogService.addLog(null, null, null, UserAction.MFA_GET_CODE,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;
        }

        if (username == null) {
            log.error(methodName + "null not permitted for user");
            serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);

            auditLogService.addLog(null, null, null, UserAction.MFA_GET_CODE,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;
        }

        // Only one fixed realm name is accepted, compared without regard to case; a null realm
        // fails this check.
        if (!"prescribeit".equalsIgnoreCase(realm)) {
            log.error(methodName + "realm is missing or not recognized: " + realm);
            serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);

            auditLogService.addLog(null, null, null, UserAction.MFA_GET_CODE,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;
        }

        log.info(methodName + "username {}", username);

        ResponseEntity<DBResponse<User>> userResponseEntity = DbHelper.findUserInDB(databaseClient, username);

        if (userResponseEntity != null && userResponseEntity.getStatusCode() == HttpStatus.OK && userResponseEntity.getBody() != null && userResponseEntity.getBody().getDataObject() != null) {

            User user = userResponseEntity.getBody().getDataObject();
            long userId = user.getUserId();

            List<MFAEnrollment> mfaEnrollmentList = DbHelper.retrieveMFAEnrollments(databaseClient, userId);

            LinkedList<Integer> orderToPrcessMFA;

            try {
                // Any exception from ordering becomes HTTP 401, including a second HOTP enrollment
                // and a null enrollment list (the ordering loop then throws on the null list).
                orderToPrcessMFA = orderUserDeviceList(mfaEnrollmentList);
            } catch (Exception ex) {
                log.info(methodName + "Error ordering the MFA Type list: {}", ex.getMessage());
                serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.OTP_CODE_INVALID_USER);

                auditLogService.addLog(null, null, null, UserAction.MFA_GET_CODE,
                        auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                        serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
                return serviceResponse;
            }

            // These hold the last processed enrollment, its type and its check result, so after
            // the loop they describe the enrollment that validated or the last one tried.
            ResultOfCodeCheck result = null;
            MFAType type = MFAType.UNKNOWN;
            MFAEnrollment udMfaEnrollment = null;

            // The ordered values are indexes into mfaEnrollmentList, so each one is turned back
            // into the enrollment with get.
            for (int idx : orderToPrcessMFA) {
                udMfaEnrollment = mfaEnrollmentList.get(idx);

                MFAConfReqAttributes attr = udMfaEnrollment.getMfaConfReqAttributes();
                type = udMfaEnrollment.getMfaType();
                String secret = attr.getSecret();
                // A TOTP check uses the stored last login time and clock drift. An invalid result
                // lets the loop go on to the next enrollment, keeping that result until another
                // check replaces it.
                if (type == MFAType.TOTP) {
                    long lastLoginTimeInSeconds = attr.getLastLoginTimeInSeconds();
                    long lastClockDriftInSeconds = attr.getLastClockDriftInSeconds();

                    try {
                        result = otpCodeService.isValidTOTPCode(code, secret, lastLoginTimeInSeconds, lastClockDriftInSeconds);
                        if (result != null && result.isValid()) {
                            // A valid code for an already COMPLETED enrollment ends the loop at
                            // once. Otherwise this is the first use after enrollment, so the
                            // enrollment is marked COMPLETED before enableMFAForUser runs and
                            // reports the completed types.
                            if(udMfaEnrollment.getMfaConfigReqStatus() == MFAConfigReqStatus.COMPLETED){
                                break;
                            }
                            DbHelper.changeMFAEnrollmentStatus(this.databaseClient, udMfaEnrollment, MFAConfigReqStatus.COMPLETED);
                            if(enableMFAForUser(user)){
                                break;
                            }
                            log.error(methodName + "failed to save user {}", user);
                            serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR,
                                    StatusCode.OTP_CODE_INVALID_USER);
                            Map<String, Object> criteria = new HashMap<>();
                            auditLogService.addLog(user.getUserId(), user.getUserName(), user.getEmail(), UserAction.MFA_GET_CODE,
                                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, criteria),
                                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
                            return serviceResponse;

                        }
                    } catch (Exception e) {
                        log.error(methodName + "Validating TOTP code, Error {}", e.getLocalizedMessage());
                    }
                } else if (type == MFAType.HOTP) {
                    // A HOTP check starts from the stored moving counter, which saveCounterState
                    // advances after each success.
                    long movingCounter = attr.getMovingCounter();
                    try {
                        result = otpCodeService.isValidHOTPCode(code, secret, movingCounter);
                        if (result != null && result.isValid()) {
                            if(udMfaEnrollment.getMfaConfigReqStatus() == MFAConfigReqStatus.COMPLETED){
                                break;
                            }
                            DbHelper.changeMFAEnrollmentStatus(this.databaseClient, udMfaEnrollment, MFAConfigReqStatus.COMPLETED);
                            if(enableMFAForUser(user)){
                                break;
                            }
                            log.error(methodName + "failed to save user {}", user);
                            serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.DEVICE_UPDATE_SAVE_USER_FAIL);
                            Map<String, Object> criteria = new HashMap<>();
                            auditLogService.addLog(user.getUserId(), user.getUserName(), user.getEmail(), UserAction.MFA_GET_CODE,
                                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, criteria),
                                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));
                            return serviceResponse;

                        }
                    } catch (Exception e) {
                        log.error(methodName + "Validating HOTP code, Error {}", e.getLocalizedMessage());
                    }

                }else if (type == MFAType.PUSH) {
                    return  createAuthRequest(username, "Unknown");
                }
            }

            // No result means no TOTP or HOTP check returned, for example no such enrollments or
            // every check threw; that answers HTTP 500.
            if (result == null) {
                return new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.REQ_OTP_DETAILS_INVALID);
            }else if(!result.isValid()){
                return new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.OTP_CODE_OPERATION_FAILED);
            }

            // Success names the type that matched. The counter state is saved after the response
            // is built, and a failed save is only logged.
            serviceResponse = new ServiceResponse<>(HttpStatus.OK, StatusCode.OTP_CODE_OPERATION_SUCCESS);
            log.info(methodName + "MFA of type {} succeeded!", type);
            serviceResponse.setData(new VerifyCodeResponse(true, type.toString()));
            saveCounterState(type,udMfaEnrollment, result);

            return serviceResponse;

        } else {
            log.error(methodName + "user with user info {} is not available in the system", username);
            serviceResponse = new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.OTP_CODE_INVALID_USER);

            auditLogService.addLog(null, null, null, UserAction.MFA_GET_CODE,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;
        }

    }

    /**
     * Stores the code service's state on the enrollment that matched and updates it. TOTP keeps
     * the returned last login time and clock drift; HOTP keeps the matched counter plus one, so a
     * match at counter 7 stores 8 and the next check starts there.
     */
    private void saveCounterState(MFAType type, MFAEnrollment mfaEnrollmentDB, ResultOfCodeCheck result) {

        String methodName = "saveCounterState :: ";

        if ( mfaEnrollmentDB == null) {
            log.error(methodName + "Device is null, nothing can be saved to database");
            return;
        }
        MFAConfReqAttributes mfaConfReqAttributes = mfaEnrollmentDB.getMfaConfReqAttributes();
        if (mfaConfReqAttributes == null) {
            log.error(methodName + "DeviceAttributes is null, nothing can be saved to database");
            return;
        }


        // Any other type keeps its attributes unchanged but the enrollment is still written back.
        if (type == MFAType.TOTP) {
            mfaConfReqAttributes.setLastLoginTimeInSeconds(result.getLastLoginTimeInSeconds());
            mfaConfReqAttributes.setLastClockDriftInSeconds(result.getLastClockDriftInSeconds());
        } else if (type == MFAType.HOTP) {
            mfaConfReqAttributes.setMovingCounter(result.getMovingCounter() + 1L);
        }

        DBRequest<MFAEnrollment> mfaEnrollmentDBRequest = new DBRequest<>();
        mfaEnrollmentDBRequest.setCrudOperation("UPDATE");
        mfaEnrollmentDBRequest.setDataObject(mfaEnrollmentDB);

        log.info(methodName + "Update user device data {}", mfaEnrollmentDBRequest);
        ResponseEntity<DBResponse<MFAEnrollment>> mfaEnrollmentResponseEntity = databaseClient.mfaEnrollmentCRUD(mfaEnrollmentDBRequest);
        log.info(methodName + "db operation completed with response {}", mfaEnrollmentResponseEntity);

        // A missing reply is only logged; the caller has already answered with success.
        if (mfaEnrollmentResponseEntity == null || mfaEnrollmentResponseEntity.getBody() == null) {
            log.info(methodName + "Could not update MFA parameters {}");
        }
    }
    /**
     * Orders MFA list according the following rules:
     * <ul>
     * <li>First, TOTP device</li>
     * <li>Second, HOTP device</li>
     * <li>Last PUSH devices</li>
     * </ul>
     * Enrollments of any other type are left out.
     *
     * @param mfaEnrollmentList The MFA list of the user
     * @return The new list with the order of processing.
     * @throws Exception If the insertion point of a HOTP-type MFA device cannot be determined
     */
    private LinkedList<Integer> orderUserDeviceList(List<MFAEnrollment> mfaEnrollmentList) throws Exception {
        // Positions are indexes into the caller's list. With [HOTP, TOTP, PUSH, TOTP] the steps
        // are [0], then [1,0], then [1,0,2], then [3,1,0,2], so the last TOTP is tried first.
        LinkedList<Integer> orderedUserDeviceList = new LinkedList<Integer>();

        int i = 0;
        for (MFAEnrollment mfaEnrollment : mfaEnrollmentList) {
            MFAType type = mfaEnrollment.getMfaType();
            // addFirst puts each new TOTP ahead of earlier ones, so TOTP enrollments run in
            // reverse list order.
            if (type == MFAType.TOTP) {
                orderedUserDeviceList.addFirst(i);
            } else if (type == MFAType.PUSH) {
                orderedUserDeviceList.addLast(i);
            } else if (type == MFAType.HOTP) {
                // Types other than TOTP, HOTP and PUSH get no position and are never validated.
                int idx = findHOTPInsertionPoint(orderedUserDeviceList, mfaEnrollmentList);
                orderedUserDeviceList.add(idx, i);
            }
            i++;
        }

        return orderedUserDeviceList;
    }

    /**
     * Finds the right position where a HOTP-type MFA device can be inserted
     *
     * @param orderedUserDeviceList The already ordered MFA list
     * @param mfaEnrollmentList        The not ordered list for consulting the type of the devices
     * @return The position where the HOTP device can be inserted
     * @throws Exception If there is a more than one HOTP MFA devices in the list
     */
    private int findHOTPInsertionPoint(LinkedList<Integer> orderedUserDeviceList, List<MFAEnrollment> mfaEnrollmentList) throws Exception {
        // With nothing placed yet, the HOTP goes at position 0, and later TOTP and PUSH entries
        // are added around it.
        if (orderedUserDeviceList == null || orderedUserDeviceList.isEmpty() || mfaEnrollmentList == null || mfaEnrollmentList.isEmpty()) {
            return 0;
        } else if (orderedUserDeviceList.size() == 1) {
            MFAEnrollment mfaEnrollment = mfaEnrollmentList.get(orderedUserDeviceList.getFirst());
            MFAType type = mfaEnrollment.getMfaType();
            if (type == MFAType.PUSH) {
                return 0;
            } else if (type == MFAType.TOTP) {
                return 1;
            } else {
                throw new Exception("More than HOTP MFA assigned to the user, or unknown MFA type ");
            }
        } else if (orderedUserDeviceList.size() == 2) {
            MFAEnrollment mfaEnrollment = mfaEnrollmentList.get(orderedUserDeviceList.getFirst());
            MFAType type = mfaEnrollment.getMfaType();
            if (type == MFAType.TOTP) {
                return 1;
            } else if (type == MFAType.PUSH) {
                return 0;
            } else {
                throw new Exception("More than HOTP MFA assigned to the user, or unknown MFA type ");
            }
        } else {
            // With three or more placed, HOTP goes just before the first PUSH, or at the end if
            // none. For [TOTP, TOTP, PUSH] that is position 2.
            ListIterator<Integer> list_Iter = orderedUserDeviceList.listIterator();
            int j = 0;
            while (list_Iter.hasNext()) {
                int idx = list_Iter.next();
                MFAEnrollment mfaEnrollment = mfaEnrollmentList.get(idx);
                MFAType type = mfaEnrollment.getMfaType();
                if (type == MFAType.PUSH) {
                    return j;
                }
                j++;
            }

            return j;

        }
    }

    /**
     * Return all MFA devices of the given user.
     *
     * @param userName The string identifying the user
     * @return Array of objects describing the MFA devices registered for the given user
     */
    @Override
    public ServiceResponse<UserMFARegResponse> getMFAEnrollments(String realm, String userName) {
        // Lists every enrollment of the user as id and type, whatever its status. The user name is
        // returned as the user id, and a successful call writes no audit entry.
        String methodName = "getMFAEnrollments :: ";
        log.info(methodName + "starting...");
        ServiceResponse<UserMFARegResponse> serviceResponse = null;

        // A null user name and an unrecognised realm are each refused with HTTP 400, as in
        // validateOTPCode.
        if (userName == null) {
            log.error(methodName + "null not permitted for user");
            serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);

            auditLogService.addLog(null, null, null, UserAction.MFA_GET_CODE,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;
        }
        if (!"prescribeit".equalsIgnoreCase(realm)) {
            log.error(methodName + "realm is missing or not recognized: " + realm);
            serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);

            auditLogService.addLog(null, null, null, UserAction.MFA_GET_CODE,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;
        }
        //--- Check if userName exists in the data base---
        ResponseEntity<DBResponse<User>> userDBResponse = DbHelper.findUserInDB(databaseClient, userName);

        if (userDBResponse != null && userDBResponse.getStatusCode() == HttpStatus.OK && userDBResponse.getBody() != null && userDBResponse.getBody().getDataObject() != null) {
            User user = userDBResponse.getBody().getDataObject();

            List<MFAEnrollment> mfaEnrollmentList = DbHelper.retrieveMFAEnrollments(databaseClient, user.getUserId());
            UserMFARegResponse userMFARegResponse= new UserMFARegResponse();
            userMFARegResponse.setUserid(user.getUserName());
            // A null enrollment list leaves devices unset, so the response then carries only the
            // user id.
            if(mfaEnrollmentList != null) {
                List<MFARegData> mfaRegDataList= new ArrayList<>();
                for (MFAEnrollment mfaEnrollment : mfaEnrollmentList) {
                    MFARegData mfaRegData= new MFARegData();
                    mfaRegData.setMfaId(mfaEnrollment.getMfaEnrollmentId());
                    mfaRegData.setMfatype(mfaEnrollment.getMfaType().toString());
                    mfaRegDataList.add(mfaRegData);
                }
                userMFARegResponse.setDevices(mfaRegDataList);
            }
            serviceResponse= new ServiceResponse<>(HttpStatus.OK, StatusCode.GET_MFA_ENROLLMENT_SUCCESS);
            serviceResponse.setData(userMFARegResponse);
            return serviceResponse;
        }else{
            log.error(methodName + "user with userName {} is not available in the system", userName);
            serviceResponse = new ServiceResponse<>(HttpStatus.NOT_FOUND, StatusCode.CREATE_AUTH_USER_NOTFOUND);

            auditLogService.addLog(null, null, null, UserAction.MFA_CREATE_AUTH_REQUEST,
                    auditLogService.getAuditLogInfoText(AuditLogInfoText.Operation.MFA, null),
                    serviceResponse.getStatus().equals(ReqStatus.SUCCESS.toString()));

            return serviceResponse;
        }
    }

}
