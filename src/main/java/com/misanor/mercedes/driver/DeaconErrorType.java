/*
 * Kinds of failure Deacon hands its observers: connection failures and unreadable push lines.
 */
package com.misanor.mercedes.driver;

public enum DeaconErrorType {
    UnknownError,
    ConnectionError,
    PushParseError
}
