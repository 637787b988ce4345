/*
 * Named integer status codes: 200 success, 201 failure, 204 record not found.
 */
package org.altano.app.utils;

public class StatusCode {

    public static final int SUCCESS = 200;
    public static final int FAILED_201 = 201;
    public static final int RECORD_NOT_FOUND = 204;
}
