/*
 * Declares the Retrofit REST API for circles, issues, comments, files, customers, places,
 * geocoding, push registration, users and reference lists such as statuses and types. A method
 * that returns a model or Response runs synchronously and blocks the calling thread. A void method
 * taking a Callback returns at once and delivers its result or error to that callback. @Path
 * arguments fill placeholders by name, @Query and @QueryMap arguments become query parameters, and
 * @Body objects are serialized as the request body. Most routes are circle-scoped under /v2, and a
 * few use unversioned paths.
 */
package ru.gs.geotasks.rest.retrofit;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.http.Streaming;
import retrofit.mime.TypedFile;

import ru.gs.geotasks.places.JPlaceEvent;
import ru.gs.geotasks.rest.receive.BillingData;
import ru.gs.geotasks.rest.receive.FileUploadAnswer;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.geotasks.rest.receive.JCustomFieldsData;
import ru.gs.geotasks.rest.receive.JShareLink;
import ru.gs.geotasks.rest.receive.SocialNetsAuthData;
import ru.gs.geotasks.rest.send.CreateTask;
import ru.gs.geotasks.rest.send.CustomerDataForSend;
import ru.gs.geotasks.rest.send.GeocodingData;
import ru.gs.geotasks.rest.send.NewComment;
import ru.gs.geotasks.rest.send.PlaceDataForSend;
import ru.gs.geotasks.rest.send.PushRegisterData;
import ru.gs.geotasks.rest.send.SocialApiData;
import ru.gs.geotasks.rest.send.UpdateTask;
import ru.gs.geotasks.rest.send.UserDataForSend;
import ru.gs.geotasks.tables.JAccess;
import ru.gs.geotasks.tables.JCapability;
import ru.gs.geotasks.tables.JCircle;
import ru.gs.geotasks.tables.JComment;
import ru.gs.geotasks.tables.JCurrentUser;
import ru.gs.geotasks.tables.JCustomer;
import ru.gs.geotasks.tables.JFileInfo;
import ru.gs.geotasks.tables.JIssue;
import ru.gs.geotasks.tables.JPlace;
import ru.gs.geotasks.tables.JPriority;
import ru.gs.geotasks.tables.JPushRule;
import ru.gs.geotasks.tables.JState;
import ru.gs.geotasks.tables.JStatus;
import ru.gs.geotasks.tables.JStatusAction;
import ru.gs.geotasks.tables.JType;
import ru.gs.geotasks.tables.JUser;
import ru.gs.geotasks.tables.JUserRole;
import ru.gs.geotasks.user.track.PointsForTrack;

public interface IssuesService {

    //Считаем, что по всем запросам в ответ может прийти либо модель, либо объект Response:

    ////////////////////////////////////// CIRCLES /////////////////////////////////////////////////

    @GET("/v2/circles")
    List<JCircle> getCircles();

    @GET("/v2/circles/{id}")
    JCircle getCircle(@Path("id") long circleId);

    ////////////////////////////////////// AUTH ////////////////////////////////////////////////////

    @GET("/v2/users/current")
    JCurrentUser getCurrentUser(@Query("token") String token);

    /**
     * Exchanges a refresh token, sent as a query parameter, for a new JAuthTokenData; being
     * synchronous, it blocks until the server answers.
     */
    @GET("/v2/auth/token/refresh")
    JAuthTokenData refreshToken(@Query("refreshToken") String refreshToken);

    /**
     * VK and Facebook logins post the same SocialApiData body but take the client id as int and as
     * String respectively.
     */
    @POST("/modules/social/vk/mobile/{clientId}")
    SocialNetsAuthData authorizeViaVkSync(@Path("clientId") int clientId, @Body SocialApiData data);

    @POST("/modules/social/fb/mobile/{clientId}")
    SocialNetsAuthData authorizeViaFbSync(@Path("clientId") String clientId, @Body SocialApiData data);

    ////////////////////////////////////// BILLING /////////////////////////////////////////////////

    @GET("/modules/billing/{groupId}/config")
    BillingData getBillingData(@Path("groupId") long groupId);

    ////////////////////////////////////// ISSUES //////////////////////////////////////////////////

    @GET("/v2/circles/{circleId}/issues/{issueId}/files/{fileId}?width=200&height=200&crop=false")
    Response getSmallPhoto(@Path("circleId") long circleId, @Path("issueId") long issueId,
                           @Path("fileId") long fileId);

    @GET("/v2/circles/{circleId}/issues/{issueId}/files/{fileId}")
    @Streaming
    Response getFile(@Path("circleId") long circleId, @Path("issueId") long issueId,
                        @Path("fileId") long fileId);

    /**
     * Deletes an issue attachment by three ids; the deleteFile(String) overload targets
     * /v2/fileload by uuid instead.
     */
    @DELETE("/v2/circles/{circleId}/issues/{issueId}/files/{fileId}")
    Response deleteFile(@Path("circleId") long circleId, @Path("issueId") long issueId,
                        @Path("fileId") long fileId);

    @GET("/v2/circles/{circleId}/issues/{issueId}/comments")
    List<JComment> getCommentsForIssue(@Path("circleId") long circleId, @Path("issueId") long issueId);

    /**
     * Unlike the other comment routes, this one has no circle id.
     */
    @DELETE("/v2/issues/{id}/comments/{commentId}")
    Response deleteComment(@Path("id") long taskId, @Path("commentId") long commentId);

    @GET("/v2/circles/{circleId}/issues/{issueId}/files")
    List<JFileInfo> getFilesForIssue(@Path("circleId") long circleId, @Path("issueId") long issueId);

    /**
     * Retrofit tells the getIssues overloads apart by their parameters: this one filters by
     * assignedUsers, and the next sorts with orderBy and an asc flag, both on /v2/issues.
     */
    @GET("/v2/issues")
    List<JIssue> getIssues(@Query("assignedUsers") String userToken);

    @GET("/v2/issues")
    List<JIssue> getIssues(@Query("orderBy") String orderBy, @Query("asc") String asc);

    /**
     * Callback form on the unversioned /issues path; the list arrives later in loadTaskCallback.
     */
    @GET("/issues")
    void getIssues(@Query("assignedUsers") String userToken,
                   Callback<List<JIssue>> loadTaskCallback);

    /**
     * Each map entry becomes a query parameter, so callers choose filters freely.
     */
    @GET("/v2/circles/{circleId}/issues")
    List<JIssue> getIssues(@QueryMap Map<String, String> queryMap, @Path("circleId") long circleId);

    @GET("/v2/circles/{circleId}/issues/{issueId}")
    JIssue getCurrentIssue(@Path("circleId") long circleId, @Path("issueId") long issueId);

    @POST("/v2/circles/{circleId}/issues")
    JIssue createIssue(@Path("circleId") long circleId, @Body CreateTask task);

    @POST("/v2/circles/{circleId}/issues/{issueId}/comments")
    JComment sendComment(@Path("circleId") long circleId, @Path("issueId") long issueId, @Body NewComment newComment);

    /**
     * PATCH sends only what UpdateTask serializes and returns the issue as the server now holds
     * it.
     */
    @PATCH("/v2/circles/{circleId}/issues/{issueId}")
    JIssue uploadIssueUpdate(@Path("circleId") long circleId, @Path("issueId") long id, @Body UpdateTask updatedTask);

    /**
     * Asynchronous, with no body model: the raw Response or the error goes to the callback.
     */
    @DELETE("/v2/circles/{circleId}/issues/{issueId}")
    void deleteIssue(@Path("circleId") long circleId, @Path("issueId") long issueId,
                        Callback<Response> callback);

    /**
     * History routes return a raw Response for the caller to parse; this first one is unversioned
     * and not circle-scoped.
     */
    @GET("/issues/history")
    Response getIssuesHistory();

    @GET("/v2/circles/{circleId}/issues/history")
    Response getIssuesHistory(@Path("circleId") long circleId, @QueryMap Map<String, String> queryMap);

    @GET("/v2/circles/{circleId}/issues/{id}/history/update")
    Response getOneIssueHistory(@Path("circleId") long circleId, @Path("id") long id);

    ////////////////////////////////////// ACCESSES ////////////////////////////////////////////////

    @GET("/v2/issues/accesses")
    List<JAccess> getAccesses();

    /**
     * Delivers a JShareLink to the callback, from which only the short link is read.
     */
    @GET("/v2/circles/{circleId}/issues/{issueId}/monitor")
    void getShareLinkForIssue(@Path("circleId") long circleId, @Path("issueId") long issueId,
                            Callback<JShareLink> loadTaskCallback);

    /**
     * Accesses, capabilities, priorities, states, statuses, status actions, types, users and roles
     * each have sync and callback forms on the same path, so each call site chooses blocking or
     * asynchronous use.
     */
    @GET("/v2/issues/accesses")
    void getAccesses(Callback<List<JAccess>> loadStatusesCallback);

    ////////////////////////////////////// CAPABILITY //////////////////////////////////////////////

    @GET("/v2/issues/capabilities")
    List<JCapability> getCapabilities();

    @GET("/v2/issues/capabilities")
    void getCapabilities(Callback<List<JCapability>> loadStatusesCallback);

    ////////////////////////////////////// CUSTOM FIELD ////////////////////////////////////////////

    @GET("/v2/issues/customfields")
    JCustomFieldsData getCustomFieldsData();

    ///////////////////////////////////// CUSTOMER /////////////////////////////////////////////////

    @GET("/v2/issues/customers")
    List<JCustomer> getCustomers();

    /**
     * Circle-scoped list, as opposed to the unscoped getCustomers route.
     */
    @GET("/v2/circles/{circleId}/issues/customers")
    List<JCustomer> getCustomersByCircle(@Path("circleId") long circleId);

    @GET("/v2/circles/{circleId}/issues/customers/{id}")
    JCustomer getCustomer(@Path("circleId") long circleId, @Path("id") long id);

    @POST("/v2/circles/{circleId}/issues/customers")
    JCustomer createCustomer(@Path("circleId") long circleId, @Body CustomerDataForSend customerData);

    /**
     * PUT sends the full CustomerDataForSend, whereas issues and users are updated with PATCH.
     */
    @PUT("/v2/circles/{circleId}/issues/customers/{id}")
    JCustomer updateCustomer(@Path("circleId") long circleId, @Path("id") long id, @Body CustomerDataForSend customerData);

    @DELETE("/v2/circles/{circleId}/issues/customers/{id}")
    void deleteCustomer(@Path("circleId") long circleId, @Path("id") long customerId,
                        Callback<Response> deleteCustomerCallback);

    ////////////////////////////////////// GEOCODING ///////////////////////////////////////////////

    @GET("/v2/geocoding")
    List<GeocodingData.GeocodeAnswer> makeGeocoding(@Query("query") String query, @Query("lat") double latitude, @Query("lon") double longitude, @Query("limit") int queryLimit);

    /**
     * Deprecated body-based form; the GET overload sends query text, position and limit as query
     * parameters.
     */
    @Deprecated
    @POST("/v2/geocoding")
    List<GeocodingData.GeocodeAnswer> makeGeocoding(@Body GeocodingData geocodingData);

    /**
     * Same route as forward geocoding but without a query parameter, only position and limit.
     */
    @GET("/v2/geocoding")
    List<GeocodingData.GeocodeAnswer> makeReverseGeocoding(@Query("lat") double latitude, @Query("lon") double longitude, @Query("limit") int queryLimit);

    ////////////////////////////////////// PLACE ///////////////////////////////////////////////////

    @GET("/v2/places")
    List<JPlace> getPlaces();

    @GET("/v2/circles/{circleId}/places")
    List<JPlace> getPlacesByCircle(@Path("circleId") long circleId);

    @GET("/v2/circles/{circleId}/places/{id}")
    JPlace getPlace(@Path("circleId") long circleId, @Path("id") long idServer);

    /**
     * dateFrom and dateTo are sent as raw long query values.
     */
    @GET("/v2/circles/{circleId}/places/{id}/events")
    List<JPlaceEvent> getPlaceEvents(@Path("circleId") long circleId, @Path("id") long idServer,
                                     @Query("dateFrom") long dateFrom, @Query("dateTo") long dateTo);

    /**
     * Create and update return a raw Response, so no JPlace is parsed from the reply.
     */
    @POST("/v2/circles/{circleId}/places")
    Response createPlace(@Path("circleId") long circleId, @Body PlaceDataForSend placeData);

    @PUT("/v2/circles/{circleId}/places/{id}")
    Response updatePlace(@Path("circleId") long circleId, @Path("id") long idServer, @Body PlaceDataForSend placeData);

    @DELETE("/v2/circles/{circleId}/places/{id}")
    void deletePlace(@Path("id") long idServer, @Path("circleId") long circleId, Callback<Response> callback);

    //////////////////////////////////// PRIORITY //////////////////////////////////////////////////

    @GET("/v2/issues/priorities")
    List<JPriority> getPriorities();

    @GET("/v2/issues/priorities")
    void getPriorities(Callback<List<JPriority>> loadPrioritiesCallback);

    //////////////////////////////////// PUSH RULES ////////////////////////////////////////////////

    @Deprecated
    @GET("/v2/issues/pushrules")
    List<JPushRule> getPushRules();

    /**
     * Reads from the users route and returns the nested AllPushRules wrapper, unlike the
     * deprecated getPushRules list.
     */
    @GET("/v2/users/pushrules")
    JPushRule.AllPushRules getAllPushRules();

    /////////////////////////////////////// PUSH ///////////////////////////////////////////////////

    @POST("/v2/mobile/register")
    Response registerForPush(@Body PushRegisterData pushRegisterData);

    /**
     * Register and unregister post the same PushRegisterData shape and both return a raw Response.
     */
    @POST("/v2/mobile/unregister")
    Response unregisterForPush(@Body PushRegisterData pushRegisterData);

    /////////////////////////////////////// STATE //////////////////////////////////////////////////

    @GET("/v2/issues/states")
    List<JState> getStates();

    @GET("/v2/issues/states")
    void getStates(Callback<List<JState>> loadStatesCallback);

    ////////////////////////////////////// STATUS //////////////////////////////////////////////////

    @GET("/v2/issues/statuses")
    List<JStatus> getStatuses();

    @GET("/v2/issues/statuses")
    void getStatuses(Callback<List<JStatus>> loadStatusesCallback);

    //////////////////////////////////// STATUS ACTION /////////////////////////////////////////////

    @GET("/v2/issues/statuses/actions")
    List<JStatusAction> getStatusActions();

    @GET("/v2/issues/statuses/actions")
    void getStatusActions(Callback<List<JStatusAction>> loadStatusActionsCallback);

    ///////////////////////////////////// TYPE //////////////////////////////////////////////////

    @GET("/v2/issues/types")
    List<JType> getTypes();

    @GET("/v2/issues/types")
    void getTypes(Callback<List<JType>> loadTypesCallback);

    ////////////////////////////////////// USER ////////////////////////////////////////////////////

    @GET("/v2/circles/{circleId}/users/{userId}/track")
    PointsForTrack getPointsForTrack(@Path("circleId") long circleId, @Path("userId") long userId,
                                        @QueryMap Map<String, String> queryMap);

    @GET("/v2/users")
    void getUsers(Callback<List<JUser>> loadUsersCallback);

    @GET("/v2/users")
    List<JUser> getUsers();

    @GET("/v2/circles/{circleId}/users")
    List<JUser> getUsersByCircle(@Path("circleId") long circleId);

    @GET("/v2/circles/{circleId}/users/{id}")
    void getUser(@Path("id") long idServer2, @Path("circleId") long circleId, Callback<JUser> getTaskUserCallback);

    @GET("/v2/circles/{circleId}/users/{id}")
    JUser getUser(@Path("id") long idServer2, @Path("circleId") long circleId);

    /**
     * Multipart upload of one TypedFile under the part name "/uploadingFile"; deleteFile(String)
     * uses the same /v2/fileload route with a uuid.
     */
    @Multipart
    @POST("/v2/fileload")
    FileUploadAnswer uploadFile(@Part("/uploadingFile") TypedFile fileToUpload);

    @DELETE("/v2/fileload/{uuid}")
    Response deleteFile(@Path("uuid") String deletedFileId);

    /**
     * Unversioned route with a fixed 640x640 uncropped size in the path.
     */
    @GET("/users/{userId}/photo?width=640&height=640&crop=false")
    Response getUserPhoto(@Path("userId") long userId);

    /**
     * In this signature the body comes before the circle id.
     */
    @POST("/v2/circles/{circleId}/users")
    JUser createUser(@Body UserDataForSend newUser, @Path("circleId") long circleId);

    /**
     * PATCH on the unscoped user route, while create and delete are circle-scoped.
     */
    @PATCH("/v2/users/{id}")
    JUser updateUser(@Path("id") long userId, @Body UserDataForSend updatedUser);

    @DELETE("/v2/circles/{circleId}/users/{userId}")
    void deleteUser(@Path("circleId") long circleId, @Path("userId") long userId, Callback<Response> deleteUserCallback);

    /////////////////////////////////// USER ROLE //////////////////////////////////////////////////

    @GET("/v2/users/roles")
    List<JUserRole> getUsersRoles();

    @GET("/v2/users/roles")
    void getUsersRoles(Callback<List<JUserRole>> loadUsersRolesCallback);
}
