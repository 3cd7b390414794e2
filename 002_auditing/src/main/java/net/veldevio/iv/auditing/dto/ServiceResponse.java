/*
 * Wraps a result for an HTTP reply. The constructor fixes the HTTP status, code, status word and
 * message, and only the data payload can be set afterwards.
 */
package net.veldevio.iv.auditing.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import net.veldevio.iv.auditing.enums.ReqStatus;
import net.veldevio.iv.auditing.utils.StatusCodeReader;

import org.springframework.http.HttpStatus;

/**
 * Null fields, such as data before setData runs, are left out of the JSON; the int code is always
 * written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceResponse<T> {

    private HttpStatus httpStatus;
    private int code;
    private String status;
    private String message;
    private T data;

    public ServiceResponse(HttpStatus httpStatus, int code) {
        this.httpStatus = httpStatus;
        this.code = code;
        // Any 2xx status gives SUCCESS, 401 gives UNAUTHORIZED and every other status gives
        // FAILURE, so 404 NOT_FOUND yields FAILURE; a null httpStatus throws NullPointerException
        // here.
        this.status = (httpStatus.is2xxSuccessful() ? ReqStatus.SUCCESS
                : httpStatus == HttpStatus.UNAUTHORIZED ? ReqStatus.UNAUTHORIZED : ReqStatus.FAILURE).toString();
        // The message comes from the numeric code, not from httpStatus, so the two can disagree.
        this.message = StatusCodeReader.readStatusMessage(code);
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    public int getCode() {
        return code;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "ServiceResponse{" +
                "httpStatus=" + httpStatus +
                ", code=" + code +
                ", status='" + status + '\'' +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}';
    }
}
