/*
 * Database error kinds; they carry no codes, only names and declaration order.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Kinds of database error.
 */
public enum DbErrorType {
    NOT_DB_ERROR,
    DB_DISK_FULL,
    DB_DISK_MALFORMED,
    DB_DISK_IO_ERROR,
    DB_CANTOPEN,
    DB_SQL_CONSTRAINT_EXCEPTION,
    DB_READ_ONLY,
    DB_LOCKED,
    DB_SQL_EXCEPTION
}
