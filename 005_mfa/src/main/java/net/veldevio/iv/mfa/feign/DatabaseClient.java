/*
 * Feign client for the service registered as database, with POST endpoints for users, devices, MFA
 * enrollments and MFA auth requests. Each endpoint takes a DBRequest and returns a DBResponse.
 * Devices, enrollments and auth requests each have a single-result method and a list-result
 * method. Each pair posts to the same URL and differs only in how Feign decodes the response body.
 * On failure, DatabaseClientFactory supplies a fallback that answers with status 412 and an error
 * message.
 */
package net.veldevio.iv.mfa.feign;

import java.util.List;

import net.veldevio.iv.mfa.dto.DBRequest;
import net.veldevio.iv.mfa.dto.DBResponse;
import net.veldevio.iv.mfa.dto.Device;
import net.veldevio.iv.mfa.dto.MFAAuthReq;
import net.veldevio.iv.mfa.dto.MFAEnrollment;
import net.veldevio.iv.mfa.dto.User;
import net.veldevio.iv.mfa.feign.factory.DatabaseClientFactory;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@Component
@FeignClient(name = "database", fallbackFactory = DatabaseClientFactory.class)
public interface DatabaseClient {

    String BASE_URL = "/api/v1/database";

    @PostMapping(BASE_URL + "/user-crud")
    ResponseEntity<DBResponse<User>> userCRUD(@RequestBody DBRequest<User> dbRequest);

    @PostMapping(BASE_URL + "/user-device-crud")
    ResponseEntity<DBResponse<Device>> userDeviceCRUD(@RequestBody DBRequest<Device> dbRequest);

    @PostMapping(BASE_URL + "/user-device-crud")
    ResponseEntity<DBResponse<List<Device>>> multipleUserDeviceCRUD(@RequestBody DBRequest dbRequest);

    @PostMapping(BASE_URL + "/mfa-enrollment-crud")
    ResponseEntity<DBResponse<MFAEnrollment>> mfaEnrollmentCRUD(@RequestBody DBRequest<MFAEnrollment> dbRequest);

    @PostMapping(BASE_URL + "/mfa-enrollment-crud")
    ResponseEntity<DBResponse<List<MFAEnrollment>>> multipleMFAEnrollmentCRUD(@RequestBody DBRequest<MFAEnrollment> dbRequest);

    @PostMapping(BASE_URL + "/mfa-auth-req-crud")
    ResponseEntity<DBResponse<MFAAuthReq>> mfaAuthReqCRUD(@RequestBody DBRequest<MFAAuthReq> dbRequest);

    @PostMapping(BASE_URL + "/mfa-auth-req-crud")
    ResponseEntity<DBResponse<List<MFAAuthReq>>> multipleMfaAuthReqCRUD(@RequestBody DBRequest<MFAAuthReq> dbRequest);
}
