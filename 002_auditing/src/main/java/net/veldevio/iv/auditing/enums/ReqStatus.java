/*
 * Names the three outcomes a request can end with.
 */
package net.veldevio.iv.auditing.enums;

public enum ReqStatus {
  SUCCESS, FAILURE, UNAUTHORIZED
}
