/*
 * Declares sign-in endpoints that take no access token: a direct token login, and a two-step flow
 * where sendMagicLink posts an email and validateCode later posts that same email with a code to
 * get a User.
 */
package org.altano.app.interfaces;

import org.altano.app.ApiResponse.v2.MagicLinkResponse;
import org.altano.app.models.User;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiInterfaceV2 {
    /**
     * Device type, device id and app version accompany the token, matching the v1 login fields
     * apart from the id and token names.
     */
    @FormUrlEncoded
    @POST("v2/auth/google")
    Call<User> performGoogleLogin(@Field("google_id") String googleId,
                                   @Field("google_token") String googleToken,
                                   @Field("deviceType") String deviceType,
                                   @Field("deviceId") String deviceId,
                                   @Field("appVersion") String appVersion,
                                   @Field("name") String name,
                                   @Field("email") String email);

  /**
   * First step of the email flow; the reply is a MagicLinkResponse, not a User.
   */
  @FormUrlEncoded
  @POST("v2/auth/sendEmailLink")
  Call<MagicLinkResponse> sendMagicLink(
          @Field("email") String email,
          @Field("deviceId") String deviceId,
          @Field("appVersion") String appVersion,
          @Field("deviceType") String deviceType
          );

  /**
   * Second step: email and code are posted together, with device details, and a User is returned.
   */
  @FormUrlEncoded
  @POST("v2/auth/validateCode")
  Call<User> validateCode(
          @Field("email") String email,
          @Field("code") String code,
          @Field("deviceId") String deviceId,
          @Field("appVersion") String appVersion,
          @Field("deviceType") String deviceType);
}
