/*
 * Declares the app's REST endpoints for Retrofit, which builds an implementation whose methods
 * each return a Call for the caller to execute or enqueue. Except the first login method, every
 * method takes the access token as an explicit access_token header, so callers must supply it on
 * each call. Paths are relative and resolve against the base URL set on the Retrofit instance;
 * some carry a v1/ prefix and some do not. Bodies are turned into the declared model types by the
 * converter registered on that instance, while Call<Void> methods report their outcome only
 * through the HTTP status.
 */
package org.altano.app.interfaces;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.altano.app.ApiResponse.ActivitiesListResponse;
import org.altano.app.ApiResponse.CadetConsentResponse;
import org.altano.app.ApiResponse.FiltersResponse;
import org.altano.app.ApiResponse.ResourcesResponse;
import org.altano.app.ApiResponse.TourResponse;
import org.altano.app.ApiResponse.TwilioChatChannelResponse;
import org.altano.app.ApiResponse.TwilioChatNotificationResponse;
import org.altano.app.ApiResponse.TwilioChatTokenResponse;
import org.altano.app.models.CallResponse;
import org.altano.app.models.ChatWaitingRoomUser;
import org.altano.app.models.MessageHistory;
import org.altano.app.models.RecentActivities;
import org.altano.app.models.SurveyResponse;
import org.altano.app.models.User;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiInterface {

  //POST
  @FormUrlEncoded
  @POST("v1/auth/facebook")
  Call<User> performFacebookLogin(@Field("fb_id") String fbId,
                                  @Field("fb_access_token") String fbAccessToken,
                                  @Field("deviceType") String deviceType,
                                  @Field("deviceId") String deviceId,
                                  @Field("appVersion") String appVersion,
                                  @Field("name") String name,
                                  @Field("email") String email);

  /**
   * No recipient id is sent here, unlike callUser below; only the call type goes in the form, and
   * the reply is parsed into a CallResponse.
   */
  @FormUrlEncoded
  @POST("v1/call/available")
  Call<CallResponse> callAvailableAmbassador(@Header("access_token") String accessToken, @Field("type") String callType);

  /**
   * The state string is posted as given, and with a Void result the caller can only check whether
   * the status code was successful.
   */
  @FormUrlEncoded
  @POST("v1/call/cancel")
  Call<Void> cancelCall(@Header("access_token") String accessToken, @Field("state") String state);

  /**
   * The int fills the {userId} segment as decimal text, so 42 requests v1/call/user/42, while the
   * call type travels as a form field.
   */
  @FormUrlEncoded
  @POST("v1/call/user/{userId}")
  Call<CallResponse> callUser(@Header("access_token") String accessToken, @Path("userId") int userId, @Field("type") String callType);

  /**
   * Posts the receiver string and expects a channel description back; this path has no v1/ prefix,
   * so it resolves directly under the base URL.
   */
  @FormUrlEncoded
  @POST("twilio_channels")
  Call<TwilioChatChannelResponse> getTwilioChatChannel(@Header("access_token") String accessToken,
                                                       @Field("receiver") String receiver);

  /**
   * The identity string is sent as the twilio_identity form field, and the reply is parsed into a
   * token response object.
   */
  @FormUrlEncoded
  @POST("twilio_chat_token")
  Call<TwilioChatTokenResponse> getTwilioChatToken(@Header("access_token") String accessToken,
                                                   @Field("twilio_identity") String twilioIdentity);

  /**
   * All four values go as separate form fields; a null message type or channel name is simply
   * omitted from the body.
   */
  @FormUrlEncoded
  @POST("twilio_chat_notification")
  Call<TwilioChatNotificationResponse> sendTwilioChatNotification(@Header("access_token") String accessToken,
                                                                  @Field("receiver_id") String receiver_id,
                                                                  @Field("message") String messageBody,
                                                                  @Field("type") String messageType,
                                                                  @Field("channel_name") String channelName);

  /**
   * Retrofit's default string conversion writes the Boolean as "true" or "false", and a null
   * Boolean drops the isChannelCreated field entirely.
   */
  @FormUrlEncoded
  @POST("v1/autopilot")
  Call<Void> hookUpTwilioWithSID(@Header("access_token") String accessToken,
                                 @Field("channelSID") String channelSID,
                                 @Field("isChannelCreated") Boolean isChannelCreated);


  /**
   * Logging call with no response body; the activity id is a String here, whereas user ids
   * elsewhere in this interface are ints.
   */
  @FormUrlEncoded
  @POST("v1/logging/activity")
  Call<Void> postUserViewedActivity(@Header("access_token") String accessToken,
                                    @Field("activityId") String activityId);

  /**
   * Same pattern as the activity log above, posting a resource id as a String and returning no
   * body.
   */
  @FormUrlEncoded
  @POST("v1/logging/resource")
  Call<Void> postUserViewedResource(@Header("access_token") String accessToken,
                               @Field("resourceId") String resourceId);

  /**
   * Start and end times are plain strings, so their format is whatever the caller builds; the user
   * id is written as decimal text.
   */
  @FormUrlEncoded
  @POST("v1/recent-activity")
  Call<Void> addRecentActivity(@Header("access_token") String accessToken,
                               @Field("user_id") int userId,
                               @Field("call_start_time") String startTime,
                                @Field("call_end_time") String endTime,
                                @Field("type") String type);

  /**
   * POST and the DELETE below share this path; a null cadetId makes Retrofit throw
   * IllegalArgumentException, since path values must not be null.
   */
  @POST("v1/cadets_program/{cadetId}")
  Call<Void> giveCadetConsent(@Header("access_token") String accessToken, @Path("cadetId") String cadetId);

  /**
   * Removes what the POST above gives, using the same path and identifier.
   */
  @DELETE("v1/cadets_program/{cadetId}")
  Call<Void> removeCadetConsent(@Header("access_token") String accessToken, @Path("cadetId") String cadetId);

  /**
   * Add, remove and list below share v1/favorite; add and remove differ only in HTTP method.
   */
  @POST("v1/favorite/{userId}")
  Call<Void> addFavoriteUser(@Header("access_token") String accessToken, @Path("userId") int userId);
  /**
   * Mirror of addFavoriteUser on the same path, using DELETE instead of POST.
   */
  @DELETE("v1/favorite/{userId}")
  Call<Void> removeFavoriteUser(@Header("access_token") String accessToken, @Path("userId") int userId);
  /**
   * Returns the list of favorite users parsed from a JSON array by the configured converter.
   */
  @GET("v1/favorite")
  Call<List<User>> getFavoriteUsers(@Header("access_token") String accessToken);

  /**
   * POST without a body parameter, so an empty body is sent; the reply is read as the updated
   * User.
   */
  @POST("v1/user/ambassador")
  Call<User> makeUserAnAmbassador(@Header("access_token") String accessToken);
  /**
   * PUT with no body and no v1/ prefix; only the status code tells the caller whether it worked.
   */
  @PUT("signout")
  Call<Void> putLogout(@Header("access_token") String accessToken);

  /**
   * Posts to the same path as the method below but adds a forwardedFromUserId field; the id is a
   * String here.
   */
  @FormUrlEncoded
  @POST("v1/chat/waitingRoomUsers")
  Call<Void> addUserToChatWaitingRoomFromChatWithUserId(@Header("access_token") String accessToken,
                                                       @Field("forwardedFromUserId") String userId);
  /**
   * Same endpoint as the method above with an empty body, used when there is no forwarding user
   * id.
   */
  @POST("v1/chat/waitingRoomUsers")
  Call<Void> addUserToChatWaitingRoom(@Header("access_token") String accessToken);

  //GET
  @GET("v1/cadets_program/{cadetId}")
  Call<CadetConsentResponse> fetchCadetConsent(@Header("access_token") String accessToken, @Path("cadetId") String cadetId);

  @GET("v1/user")
  Call<User> getUser(@Header("access_token") String accessToken);

  @GET("v1/user/{userId}")
  Call<User> getUserWithId(@Header("access_token") String accessToken, @Path("userId") int userId);

  /**
   * All filters are String query parameters and Retrofit omits null ones, so lat "40.7", lng
   * "-74.0" and every other filter null yields only ?lat=40.7&lng=-74.0.
   */
  @GET("v1/user/available")
  Call<List<User>> getAvailableUsers(@Header("access_token") String accessToken, @Query("lat") String userLatitude, @Query("lng") String userLongitude, @Query("member_type") String memberType,
                                      @Query("service") String service,
                                      @Query("veteran") String Veteran,
                                      @Query("mos") String mos,
                                      @Query("distance") String distance,
                                      @Query("age") String age,
                                      @Query("gender") String gender,
                                      @Query("component") String component,
                                      @Query("time") String time,
                                      @Query("days_available") String days_available,
                                     @Query("user_type") String user_type,
                                     @Query("military_academy") String military_academy,
                                     @Query("military_academy_year") String military_academy_year,
                                     @Query("rotc_program") String rotc_program);
  /**
   * Fetches filter options for the search above; no v1/ prefix, unlike the user endpoints.
   */
  @GET("filters")
  Call<FiltersResponse> getFiltersResponse(@Header("access_token") String accessToken);

  /**
   * Reads the user's recent activity list, the counterpart of the addRecentActivity POST.
   */
  @GET("v1/recent-activity")
  Call<List<RecentActivities>> getRecentActivityResponse(@Header("access_token") String accessToken);
  /**
   * Plain GET carrying only the access token; the body is parsed into ActivitiesListResponse.
   */
  @GET("activities")
  Call<ActivitiesListResponse> getActivitiesResponse(@Header("access_token") String accessToken);
  /**
   * Loads the feedback survey definition; the path has no v1/ prefix.
   */
  @GET("surveys/feedback-survey")
  Call<SurveyResponse> fetchFeedbackSurvey(@Header("access_token") String accessToken);
  /**
   * GET with the token only; the reply is parsed into ResourcesResponse.
   */
  @GET("resources")
  Call<ResourcesResponse> getResourcesResponse(@Header("access_token") String accessToken);
  /**
   * GET with the token only; the reply is parsed into TourResponse.
   */
  @GET("tour")
  Call<TourResponse> getTourResponse(@Header("access_token") String accessToken);
  /**
   * Returns message history as a list, parsed from a JSON array.
   */
  @GET("message_history")
  Call<List<MessageHistory>> getMessageHistory(@Header("access_token") String accessToken);

  /**
   * The body is read as a String by whichever converter the Retrofit instance provides for that
   * type.
   */
  @GET("v1/pilgrimUserId")
  Call<String> getPilgrimUserId(@Header("access_token") String accessToken);

  /**
   * Several methods below PATCH v1/user; each sends only its own fields, so this one touches
   * assistantSID1 alone.
   */
  @FormUrlEncoded
  @PATCH("v1/user")
  Call<Void> updateUserAssistantSID(@Header("access_token") String accessToken,
                               @Field("assistantSID1") String assistantSID1);

  /**
   * The avatar part has no name in its annotation because a MultipartBody.Part carries its own
   * headers; null parts are skipped, and the Double coordinates go through the registered
   * converter.
   */
  @Multipart
  @PATCH("v1/user")
  Call<User> updateUser(@Header("access_token") String accessToken,
                        @Part MultipartBody.Part avatar,
                        @Part("name") RequestBody name,
                        @Part("username") RequestBody username,
                        @Part("date_of_birth") RequestBody date_of_birth,
                        @Part("gender") RequestBody gender,
                        @Part("zip_code") RequestBody zip_code,
                        @Part("service_member") RequestBody service_member,
                        @Part("service") RequestBody service,
                        @Part("veteran") RequestBody veteran,
                        @Part("mos") RequestBody mos,
                        @Part("component") RequestBody component,
                        @Part("specialties") RequestBody specialties,
                        @Part("military_academy") RequestBody military_academy,
                        @Part("military_academy_year") RequestBody military_academy_year,
                        @Part("rotc_program") RequestBody rotc_program,
                        @Part("lat") Double lat,
                        @Part("lng") Double lng,
                        @Part("member_type") RequestBody member_type);

  /**
   * Availability fields are all strings, so days and time ranges use whatever text format the
   * caller builds; null fields are left out.
   */
  @FormUrlEncoded
  @PATCH("v1/user")
  Call<User> updateUserAvailability(@Header("access_token") String accessToken,
                                    @Field("days_available") String daysAvailable,
                                    @Field("time_range_start") String timeRangeStart,
                                    @Field("time_range_end") String timeRangeEnd,
                                    @Field("is_available_voiceCall") String isAvailableVoiceCall,
                                    @Field("is_available_videoCall") String isAvailableVideoCall,
                                    @Field("is_available_textChat") String isAvailableTextChat);

  /**
   * Sends only deviceId as a form field and reads back the updated User.
   */
  @FormUrlEncoded
  @PATCH("v1/user")
  Call<User> updateUserDeviceId(@Header("access_token") String accessToken,
                               @Field("deviceId") String deviceId);


  /**
   * Multipart rather than form-encoded, so the Double coordinates are written by the registered
   * converter, not by toString.
   */
  @Multipart
  @PATCH("v1/user")
  Call<User> updateUserLocation(@Header("access_token") String accessToken,
                                @Part("lat") Double lat,
                                @Part("lng") Double lng);

  /**
   * Sends the username as a RequestBody part, so the caller sets its media type.
   */
  @Multipart
  @PATCH("v1/user")
  Call<User> updateUsername(@Header("access_token") String accessToken,
                                   @Part("username") RequestBody username);


  /**
   * Both ints are sent as decimal form fields to v1/ambassador, a different path from the v1/user
   * updates.
   */
  @FormUrlEncoded
  @PATCH("v1/ambassador")
  Call<User> updateAmbassador(@Header("access_token") String accessToken,
                              @Field("canGiveSupport") int canGiveSupport,
                              @Field("canGetSupport") int canGetSupport);

  /**
   * Lists the waiting-room entries that the two POST methods above add to.
   */
  @GET("v1/chat/waitingRoomUsers")
  Call<List<ChatWaitingRoomUser>> fetchUsersInChatWaitingRoom(@Header("access_token") String accessToken);

  /**
   * Void result, so the caller reads the answer only from the response status code.
   */
  @GET("v1/chat/waitingRoomUsers/me")
  Call<Void> fetchIsUserInChatWaitingRoom(@Header("access_token") String accessToken);

}
