/*
 * Declares the server endpoints as a Retrofit 2 interface; Rest2 instantiates it through
 * retrofit.create, with paths resolved against the base URL and bodies converted by Gson. Methods
 * returning Call are run with execute or enqueue. Observable and Single returns come from the
 * RxJava 1 call adapter and start the request on subscription. Calls made through Rest2.apiService
 * get the account token appended by its interceptor, so most methods take no token argument, while
 * refreshToken is called through the token-free service.
 */
package ru.gs.geotasks.rest.retrofit2;

import java.util.List;
import java.util.Map;

import kotlin.Unit;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import ru.gs.geotasks.reportAboutProblem.TimeLogPost;
import ru.gs.geotasks.reportAboutProblem.TimeLogPostAnswer;
import ru.gs.geotasks.reportAboutProblem.TimeLogPutInputData;
import ru.gs.geotasks.reportAboutProblem.TimeLogVerifications;
import ru.gs.geotasks.rest.receive.CheckEmailDTO;
import ru.gs.geotasks.rest.receive.CircleBlockCause;
import ru.gs.geotasks.rest.receive.FileUploadAnswer;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.geotasks.rest.receive.MyNotification;
import ru.gs.geotasks.rest.receive.MyNotificationPatch;
import ru.gs.geotasks.rest.receive.PatchMyNotificationAnswer;
import ru.gs.geotasks.rest.receive.RequestAnswer;
import ru.gs.geotasks.rest.receive.ServerConfiguration;
import ru.gs.geotasks.rest.receive.invites.InviteData;
import ru.gs.geotasks.rest.receive.invites.RequestData;
import ru.gs.geotasks.rest.send.AliasDataForSend;
import ru.gs.geotasks.rest.send.AuthData;
import ru.gs.geotasks.rest.send.CircleNameDataForSend;
import ru.gs.geotasks.rest.send.FileInstance;
import ru.gs.geotasks.rest.send.FirebaseAuthData;
import ru.gs.geotasks.rest.send.InviteCreateEditData;
import ru.gs.geotasks.rest.send.InviteRequestStatusChange;
import ru.gs.geotasks.rest.send.PushRegisterData;
import ru.gs.geotasks.rest.send.RequestCreateEditData;
import ru.gs.geotasks.rest.send.UserDataForSend;
import ru.gs.geotasks.tables.JCircle;
import ru.gs.geotasks.tables.JCurrentUser;
import ru.gs.geotasks.tables.JUser;
import ru.gs.geotasks.tables.circleSettings.CircleSettings;

import rx.Observable;
import rx.Single;

public interface RestApiService {
    // -------------------------------------------------------------------------------------
    // -----                        AUTH
    // -------------------------------------------------------------------------------------
    @POST("v2/auth/email")
    Observable<JAuthTokenData> registerAndAuth(@Body AuthData data);

    /**
     * The fixed User-Agent header replaces OkHttp's default for this call only.
     */
    @GET("v2/checkemail")
    @Headers("User-Agent:X-GEO4-GS-Mobile/1.1")
    Observable<CheckEmailDTO> checkEmail(@Query("email") String email);

    /**
     * Returns Call so that Rest2 can run it synchronously inside an interceptor and read the
     * status code. Rest2 treats a 401 reply as loss of authorization.
     */
    @GET("v2/auth/token/refresh")
    Call<JAuthTokenData> refreshToken(@Query("refreshToken") String refreshToken);


    // -------------------------------------------------------------------------------------
    // -----                        Invites
    // -------------------------------------------------------------------------------------
    @POST("v2/users/invites")
    Observable<InviteData> createInvite(@Body InviteCreateEditData data);

    /**
     * When this is called through apiService and the account has a token, addToken removes this
     * explicit token parameter and appends the account's token instead, because it strips the
     * first "token" found in the URL.
     */
    @PATCH("v2/users/invites/{id}")
    Call<InviteData> changeInviteStatusWithToken(@Path("id") long inviteId,
                                                 @Query("token") String token,
                                                 @Body InviteRequestStatusChange data);

    /**
     * Same endpoint as the method above, but it relies on the interceptor for the token and
     * returns an Observable.
     */
    @PATCH("v2/users/invites/{id}")
    Observable<InviteData> changeInviteStatusAsObs(@Path("id") long inviteId,
                                                   @Body InviteRequestStatusChange data);

    /**
     * Each map entry becomes a query parameter, and the interceptor then appends the token after
     * them.
     */
    @GET("v2/users/invites")
    Call<List<InviteData>> downloadInvites(@QueryMap Map<String, String> options);

    @GET("v2/users/invites/{id}")
    @Headers("User-Agent:X-GEO4-GS-Mobile/1.1")
    Observable<InviteData> getInviteById(@Path("id") long inviteId);


    // -------------------------------------------------------------------------------------
    // -----                        Requests
    // -------------------------------------------------------------------------------------
    @GET("v2/users/requests")
    Call<List<RequestData>> downloadUsersRequests(@QueryMap Map<String, String> options);

    /**
     * Rx variant of the request download above, with the same path and query map.
     */
    @GET("v2/users/requests")
    Observable<List<RequestData>> downloadUsersRequestsAsObs(@QueryMap Map<String, String> options);

    @PATCH("v2/users/requests/{id}")
    Observable<RequestData> changeRequestStatus(@Path("id") long requestId,
                                                @Body InviteRequestStatusChange data);

    @POST("v2/users/requests")
    Observable<RequestData> createRequest(@Body RequestCreateEditData data);


    // -------------------------------------------------------------------------------------
    // -----                        Circle
    // -------------------------------------------------------------------------------------
    @PATCH("v2/circles/{id}")
    Observable<JCircle> changeMyCircleName(@Path("id") long circleId,
                                           @Body CircleNameDataForSend data);

    /**
     * Targets a user inside a circle, while the two v3 methods below patch a user by id alone.
     */
    @PATCH("v2/circles/{circleId}/users/{userId}")
    Observable<JUser> patchUser(@Path("circleId") long circleId,
                                @Path("userId") long userId,
                                @Body UserDataForSend data);
    @PATCH("v3/users/{userId}")
    Call<JUser> patchMyUser(@Path("userId") long userId,
                                @Body UserDataForSend data);

    @PATCH("v3/users/{userId}")
    Observable<JUser> patchUserAsObs(@Path("userId") long userId,
                            @Body UserDataForSend data);

    @DELETE("v2/circles/{circleId}/users/{userId}")
    Observable<Unit> deleteFromCircle(@Path("circleId") long circleId, @Path("userId") long userId);

    /**
     * The reply is parsed as token data, the same type that the auth endpoints return.
     */
    @DELETE("v2/users/{userId}/email")
    Observable<JAuthTokenData> deleteUserEmail(@Path("userId") long userId);

    @GET("v2/circles/{circleId}/status")
    Observable<CircleBlockCause> getCircleBlockCause(@Path("circleId") long circleId);

    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path
     * part of the base URL, unlike the relative "v2/..." paths.
     */
    @GET("/v2/circles")
    Call<List<JCircle>> getCircles();

    // -------------------------------------------------------------------------------------
    // -----                        Aliases
    // -------------------------------------------------------------------------------------
    @PUT("v2/circles/{id}/alias")
    Observable<JCircle> changeCircleAlias(@Path("id") long circleId,
                                          @Body AliasDataForSend aliasData);

    @PUT("v2/users/{id}/alias")
    Observable<JUser> changeUserAlias(@Path("id") long userId,
                                        @Body AliasDataForSend aliasData);



    // -------------------------------------------------------------------------------------
    // -----                        Others
    // -------------------------------------------------------------------------------------

    @GET("v3/circles/settings/android")
    Call<List<CircleSettings>> downloadCirclesSettings();

    /**
     * Sends a multipart body whose single part is named "uploadingFile". The RequestBody is passed
     * through as is, without Gson conversion.
     */
    @Multipart
    @POST("v2/fileload")
    Call<FileUploadAnswer> uploadFile(@Part("uploadingFile") RequestBody file);

    @POST("v2/chat/files")
    Call<FileInstance> registerFileInChat(@Body FileInstance file);

    @PUT("v2/mobile/register")
    Call<RequestAnswer> updateNotificationSettings(@Body PushRegisterData data);

    /**
     * Uses the same PUT as the Call version above. Wrapping the result in Response lets the
     * subscriber receive non-2xx replies as values with their status code instead of as an error.
     */
    @PUT("v2/mobile/register")
    Observable<Response<RequestAnswer>> updateNotificationSettingsRx(@Body PushRegisterData data);

    @POST("v3/auth/phone")
    Observable<JAuthTokenData> login(@Body FirebaseAuthData firebaseAuthData);

    /**
     * Takes the token explicitly. Through apiService, the same replacement as for invite status
     * changes applies when the account has a token.
     */
    @GET("v2/users/current")
    Call<JCurrentUser> getCurrentUser(@Query("token") String token);

    @GET("/v3/users/current/config/android")
    Call<ServerConfiguration> getServerConfiguration();

    /**
     * The diagnostic calls share a fixed User-Agent and root-relative paths.
     */
    @Headers("User-Agent:X-GEO4-GS-Mobile/1.1")
    @POST("/v2/diagnostics/sms/requests")
    Observable<TimeLogPostAnswer> sendTimeLog(@Body TimeLogPost data);

    @Headers("User-Agent:X-GEO4-GS-Mobile/1.1")
    @POST("/v2/diagnostics/sms/verifications")
    Observable<TimeLogVerifications> timeLogVerifications(@Body TimeLogVerifications data);

    @Headers("User-Agent:X-GEO4-GS-Mobile/1.1")
    @PUT("/v2/diagnostics/sms")
    Observable<Void> putPersonData(@Body TimeLogPutInputData data);

    /**
     * Single emits one value or an error, which fits these one-shot deletions.
     */
    @DELETE("v2/users/{userId}")
    Single<Unit> deleteAccount(@Path("userId") long userId);

    @DELETE("v2/users/{userId}/phone")
    Single<JAuthTokenData> unbindPhone(@Path("userId") long userId);

    @DELETE("v2/users/{userId}/photo")
    Single<Unit> deleteUserPhoto(@Path("userId") long userId);

    /**
     * Boolean map values are written as "true" or "false" query parameters.
     */
    @GET("/v2/users/{id}/notifications")
    Observable<List<MyNotification>> getNotification(@Path("id") long userId, @QueryMap Map<String, Boolean> options);

    /**
     * Marks one notification by user id and notification id, sending the patch object as the JSON
     * body.
     */
    @PATCH("/v2/users/{id}/notifications/{notificationId}")
    Call<PatchMyNotificationAnswer> setIsRead(@Path("id") long userId,
                                              @Path("notificationId") long notificationId,
                                              @Body MyNotificationPatch requestBody);
}
