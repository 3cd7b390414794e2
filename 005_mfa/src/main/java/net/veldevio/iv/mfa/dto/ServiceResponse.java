/*
 * Same shape as the auditing module's ServiceResponse, plus an overridable message, item and total
 * counts, and HTTP headers kept out of the JSON body. The constructor fixes the status, code and
 * status word.
 */
package net.veldevio.iv.mfa.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import net.veldevio.iv.mfa.enums.ReqStatus;
import net.veldevio.iv.mfa.utils.StatusCodeReader;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

/**
 * NON_NULL drops data, count and totalCount while they are unset; code is an int and is always
 * written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceResponse<T> {

    private HttpStatus httpStatus;
    private int code;
    private String status;
    private String message;
    private T data;
    /**
     * Boxed, so they stay null and hidden until set. The setters take primitives, so once set
     * neither can be null again; for example, setCount(0) writes "count":0.
     */
    private Integer count;
    private Long totalCount;

    /**
     * Excluded from the JSON body.
     */
    @JsonIgnore
    private HttpHeaders headers;

    public ServiceResponse(HttpStatus httpStatus, int code) {
        this.httpStatus = httpStatus;
        this.code = code;
        // 2xx gives SUCCESS, 401 gives UNAUTHORIZED and anything else gives FAILURE, so 500 gives
        // FAILURE.
        this.status = (httpStatus.is2xxSuccessful() ? ReqStatus.SUCCESS
                : httpStatus == HttpStatus.UNAUTHORIZED ? ReqStatus.UNAUTHORIZED : ReqStatus.FAILURE).toString();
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

    /**
     * Replaces the message that the constructor read from the code.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    @JsonIgnore
    public HttpHeaders getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        return "ServiceResponse{" +
                "httpStatus=" + httpStatus +
                ", code=" + code +
                ", status='" + status + '\'' +
                ", message='" + message + '\'' +
                ", data=" + data +
                ", count=" + count +
                ", totalCount=" + totalCount +
                '}';
    }
}
