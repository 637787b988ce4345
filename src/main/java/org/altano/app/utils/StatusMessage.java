/*
 * Two fixed error message strings, one for an unresponsive server and one general.
 */
package org.altano.app.utils;

public class StatusMessage {

    public static final String SERVER_EXCEPTION_MESSAGE = "Something went wrong, server not responding";
    public static final String EXCEPTION_MESSAGE = "Something went wrong";
}
