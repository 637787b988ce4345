package org.altano.app.ApiResponse.v2;

/**
 * Answer to a sign-in link request; its body is not read.
 */
public class MagicLinkResponse {
}
