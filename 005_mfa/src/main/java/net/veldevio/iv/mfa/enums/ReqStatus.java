/*
 * Three request outcomes: success, failure or unauthorized.
 */
package net.veldevio.iv.mfa.enums;

public enum ReqStatus {
    SUCCESS,
    FAILURE,
    UNAUTHORIZED;
}
