/*
 * Declares the backend's HTTP endpoints for Retrofit, which builds the implementation from these
 * annotations; paths are relative to the base URL of that Retrofit instance. A Single<T> parses
 * the body into T and signals an error for any non-2xx status, while a Single<Response<T>> also
 * emits on error statuses, so its caller must check isSuccessful. Form methods send their Field
 * values as a form body, and Retrofit leaves out null fields and null query parameters. That is
 * why optional values use boxed Integer or Long or a nullable String.
 */
package hub.mtel.kissmatch;

import java.util.List;
import java.util.Map;

import hub.mtel.kissmatch.domain.AccessToken;
import hub.mtel.kissmatch.domain.AlbumImage;
import hub.mtel.kissmatch.domain.AstroComparison;
import hub.mtel.kissmatch.domain.AstroSign;
import hub.mtel.kissmatch.domain.AudioRoom;
import hub.mtel.kissmatch.domain.AudioRoomLanguage;
import hub.mtel.kissmatch.domain.CallConfiguration;
import hub.mtel.kissmatch.domain.Celebrity;
import hub.mtel.kissmatch.domain.ChatMessageJson;
import hub.mtel.kissmatch.domain.ChatSuggestion;
import hub.mtel.kissmatch.domain.ChatSuggestionAvailability;
import hub.mtel.kissmatch.domain.Configuration;
import hub.mtel.kissmatch.domain.GeoPlace;
import hub.mtel.kissmatch.domain.KissItem;
import hub.mtel.kissmatch.domain.Question;
import hub.mtel.kissmatch.domain.Recommendation;
import hub.mtel.kissmatch.domain.ShortTermChartData;
import hub.mtel.kissmatch.domain.TokenProduct;
import hub.mtel.kissmatch.domain.User;
import hub.mtel.kissmatch.domain.UserSettings;
import io.reactivex.rxjava3.core.Single;
import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The backend's REST endpoints. Where the screens call one endpoint by several names, each name
 * is declared on the same path. App.getApi() delivers every Single on the main thread.
 */
public interface Api {

    // Login: both grants go to one token endpoint
    @FormUrlEncoded
    @POST("oauth/token")
    Single<AccessToken> loginWithProvider(@Field("code") String code, @Field("grant_type") String provider, @Field("scope") String scope);

    /**
     * The grant_type field tells the server which kind of credential the other fields carry: a
     * provider code above, a username and password here.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    Single<AccessToken> getAccessToken(@Field("username") String username, @Field("password") String password, @Field("grant_type") String grantType, @Field("scope") String scope);

    // The logged-in user
    @GET("api/user")
    Single<User> getUser();

    /**
     * Same request as getUser, as are fetchCurrentUser and getProfile below.
     */
    @GET("api/user")
    Single<User> getCurrentUser();

    @GET("api/user")
    Single<User> fetchCurrentUser();

    @GET("api/user")
    Single<User> getProfile();

    /**
     * agePreferenceMin and agePreferenceMax are Integer, so they are left out of the form when
     * null; only the status is read, hence Response<Void>.
     */
    @FormUrlEncoded
    @POST("api/user/register")
    Single<Response<Void>> registerUser(@Field("gender") String gender, @Field("name") String name, @Field("interestedIn") String interestedIn,
                                        @Field("agePreferenceMin") Integer agePreferenceMin, @Field("agePreferenceMax") Integer agePreferenceMax, @Field("locale") String locale);

    /**
     * Each map entry becomes one form field, so the keys must be the server's field names; the
     * updated user comes back in the body.
     */
    @FormUrlEncoded
    @POST("api/user")
    Single<Response<User>> updateProfile(@FieldMap Map<String, String> answers);

    @FormUrlEncoded
    @POST("api/user/username")
    Single<Response<Void>> updateUsername(@Field("username") String username);

    @FormUrlEncoded
    @POST("api/user/language")
    Single<Response<Void>> updateLanguage(@Field("locale") String locale);

    /**
     * radius is a primitive int, so it is always sent.
     */
    @FormUrlEncoded
    @POST("api/user/radius")
    Single<Response<Void>> updateRadius(@Field("radius") int radius);

    /**
     * A DELETE on the same path that getUser reads.
     */
    @DELETE("api/user")
    Single<Response<Void>> deleteAccount();

    @GET("api/user/settings")
    Single<UserSettings> getSettings();

    @GET("api/user/settings")
    Single<UserSettings> getUserSettings();

    @FormUrlEncoded
    @POST("api/user/settings")
    Single<Response<Void>> saveSettings(@FieldMap Map<String, String> settings);

    @FormUrlEncoded
    @POST("api/referral")
    Single<Response<Void>> submitReferral(@Field("username") String username);

    @FormUrlEncoded
    @POST("api/feedback")
    Single<Response<Void>> sendFeedback(@Field("message") String message);

    // Another user's profile
    @GET("api/users/{id}")
    Single<User> getUserProfile(@Path("id") long id);

    // Images of the logged-in user
    @Multipart
    @POST("api/user/profile-image")
    Single<Response<AlbumImage>> uploadProfileImage(@Part MultipartBody.Part image);

    @Multipart
    @POST("api/user/profile-image")
    Single<Response<AlbumImage>> replaceProfileImage(@Part MultipartBody.Part image);

    /**
     * The kiss image upload answers with no body, unlike the profile image upload, which returns
     * the new AlbumImage.
     */
    @Multipart
    @POST("api/user/kiss-image")
    Single<Response<Void>> uploadKissImage(@Part MultipartBody.Part image);

    @Multipart
    @POST("api/user/kiss-image")
    Single<Response<Void>> uploadLipsImage(@Part MultipartBody.Part image);

    @GET("api/user/album")
    Single<List<AlbumImage>> getAlbumImages();

    /**
     * Like the profile image upload, this returns the stored AlbumImage.
     */
    @Multipart
    @POST("api/user/album")
    Single<Response<AlbumImage>> addAlbumImage(@Part MultipartBody.Part image);

    /** The body is the new private avatar URL as a JSON string. */
    @POST("api/user/album/{alias}/profile")
    Single<Response<String>> setProfileImage(@Path("alias") String alias);

    /**
     * Retrofit URL-encodes the alias when it places the value in the path.
     */
    @DELETE("api/user/album/{alias}")
    Single<Response<Void>> deleteAlbumImage(@Path("alias") String alias);

    // Settings data
    @GET("api/radius")
    Single<List<Integer>> getRadiusList();

    @GET("api/configuration")
    Single<Configuration> getConfiguration();

    /**
     * Same request as getConfiguration.
     */
    @GET("api/configuration")
    Single<Configuration> fetchConfiguration();

    @GET("api/configuration/call")
    Single<CallConfiguration> getCallConfiguration();

    // Push token: registration from the worker, removal on logout
    @FormUrlEncoded
    @POST("api/push-token")
    Call<Void> registerPushToken(@Field("token") String token, @Field("platform") String platform, @Field("ttl") int ttl);

    /**
     * registerPushToken above returns a plain Call, which can run with execute() on the calling
     * thread, unlike these Single methods.
     */
    @FormUrlEncoded
    @POST("api/push-token/remove")
    Single<Response<Void>> removePushToken(@Field("token") String token, @Field("platform") String platform);

    // Chat messages and conversations
    @GET("api/messages")
    Single<List<ChatMessageJson>> getChatMessages(@Query("after") String afterId, @Query("before") String beforeId);

    /**
     * Same query as getChatMessages, but as a Call that a caller can execute directly; either
     * cursor may be null to leave it out.
     */
    @GET("api/messages")
    Call<List<ChatMessageJson>> getMessages(@Query("after") String afterId, @Query("before") String beforeId);

    @FormUrlEncoded
    @POST("api/messages/{userId}")
    Single<Response<ChatMessageJson>> sendMessage(@Path("userId") long userId, @Field("content") String content);

    @Multipart
    @POST("api/messages/{userId}/image")
    Single<Response<ChatMessageJson>> sendImage(@Path("userId") long userId, @Part MultipartBody.Part image);

    @DELETE("api/message/{id}")
    Single<Response<Void>> deleteMessage(@Path("id") String id);

    @DELETE("api/conversations/{userId}")
    Single<Response<Void>> deleteConversation(@Path("userId") long userId);

    /**
     * Same request as deleteConversation.
     */
    @DELETE("api/conversations/{userId}")
    Single<Response<Void>> deleteChat(@Path("userId") long userId);

    @POST("api/users/{userId}/block")
    Single<Response<Void>> blockUser(@Path("userId") long userId);

    /**
     * Same request as blockUser.
     */
    @POST("api/users/{userId}/block")
    Single<Response<Void>> block(@Path("userId") long userId);

    @FormUrlEncoded
    @POST("api/users/{userId}/report")
    Single<Response<Void>> reportUser(@Path("userId") long userId, @Field("message") String message, @Field("type") String type);

    /**
     * Same request as reportUser.
     */
    @FormUrlEncoded
    @POST("api/users/{userId}/report")
    Single<Response<Void>> sendReport(@Path("userId") long userId, @Field("message") String message, @Field("type") String type);

    // Chat suggestions
    @GET("api/chat-suggestions/{userId}")
    Single<Response<List<ChatSuggestion>>> getChatSuggestions(@Path("userId") long userId);

    /**
     * Unlike the suggestion list, this check signals an error on any non-2xx status, since it
     * returns the body type directly.
     */
    @GET("api/chat-suggestions/{userId}/availability")
    Single<ChatSuggestionAvailability> getChatSuggestionAvailability(@Path("userId") long userId);

    @FormUrlEncoded
    @POST("api/chat-suggestions/language")
    Single<Response<Void>> setChatSuggestionLanguage(@Field("language") String language);

    // Kiss Time: recommendations, questions and kisses
    @GET("api/recommendations")
    Single<List<Recommendation>> getRecommendations(@Query("limit") int limit);

    /**
     * type selects which questions come back; a null type is left out of the query.
     */
    @GET("api/questions")
    Single<Response<List<Question>>> getQuestions(@Query("type") String type);

    @FormUrlEncoded
    @POST("api/questions/{id}/answer")
    Single<Response<Void>> answerQuestion(@Path("id") long questionId, @Field("answerId") String answerId);

    @POST("api/kisses/{userId}")
    Single<Response<Void>> sendKiss(@Path("userId") long userId);

    @POST("api/kisses/{userId}/no")
    Single<Response<Void>> noKiss(@Path("userId") long userId);

    @POST("api/kisses/undo-ignore")
    Single<Response<Recommendation>> undoIgnore();

    @POST("api/kisses/{userId}/accept")
    Single<Response<Void>> acceptKiss(@Path("userId") long userId);

    @POST("api/kisses/{userId}/ignore")
    Single<Response<Void>> ignoreKiss(@Path("userId") long userId);

    /**
     * page and limit are primitive ints, so both are always sent.
     */
    @GET("api/kisses/sent")
    Single<List<KissItem>> getSentKisses(@Query("page") int page, @Query("limit") int limit);

    @GET("api/kisses/received")
    Single<List<KissItem>> getReceivedKisses(@Query("page") int page, @Query("limit") int limit);

    // Astrology: comparisons, celebrities, places, signs and the short-term chart
    @FormUrlEncoded
    @POST("api/comparisons")
    Single<Response<AstroComparison>> compare(@Field("firstName") String firstName, @Field("firstBirthDate") String firstBirthDate,
                                              @Field("firstBirthTime") String firstBirthTime, @Field("firstBirthPlace") Long firstBirthPlace,
                                              @Field("secondName") String secondName, @Field("secondBirthDate") String secondBirthDate,
                                              @Field("secondBirthTime") String secondBirthTime, @Field("secondBirthPlace") Long secondBirthPlace,
                                              @Field("secondCelebrityId") Long secondCelebrityId);

    /**
     * In compare above, null values drop out of the form, so any birth field or the celebrity id
     * can be omitted.
     */
    @GET("api/comparisons/{id}")
    Single<AstroComparison> fetchComparison(@Path("id") long id);

    /**
     * A bodyless POST; success is read from the status alone.
     */
    @POST("api/comparisons/{id}/unlock")
    Single<Response<Void>> unlockComparison(@Path("id") long id);

    @GET("api/comparisons")
    Single<List<AstroComparison>> getSavedMatches(@Query("page") int page, @Query("limit") int limit);

    /**
     * query may be null to list celebrities without a search term.
     */
    @GET("api/celebrities")
    Single<List<Celebrity>> getCelebrities(@Query("page") int page, @Query("limit") int limit, @Query("query") String query);

    @GET("api/places")
    Single<List<GeoPlace>> searchPlaces(@Query("query") String query);

    @GET("api/astro/sign")
    Single<AstroSign> getAstroSign(@Query("birthDate") String birthDate);

    @GET("api/charts/short-term")
    Single<Response<ShortTermChartData>> getShortTermChart();

    /**
     * A POST on the same path as getShortTermChart; both return the chart data inside a Response,
     * so an error status can be inspected.
     */
    @POST("api/charts/short-term")
    Single<Response<ShortTermChartData>> buyShortTermChart();

    // Audio rooms
    @GET("api/rooms/languages")
    Single<List<AudioRoomLanguage>> getLanguages();

    /**
     * search and since may be null to leave them out of the query.
     */
    @GET("api/rooms")
    Single<List<AudioRoom>> getRooms(@Query("page") int page, @Query("limit") int limit, @Query("search") String search, @Query("since") String since);

    /**
     * languageId is a primitive long, so a language is always sent; liveTime is text.
     */
    @FormUrlEncoded
    @POST("api/rooms")
    Single<Response<Void>> createRoom(@Field("name") String name, @Field("languageId") long languageId, @Field("liveTime") String liveTime);

    @DELETE("api/rooms/{id}")
    Single<Response<Void>> deleteRoom(@Path("id") long roomId);

    @FormUrlEncoded
    @POST("api/rooms/{id}/time")
    Single<Response<Void>> updateRoomTime(@Path("id") long roomId, @Field("liveTime") String liveTime);

    @FormUrlEncoded
    @POST("api/rooms/{id}/join")
    Single<Response<Void>> joinRoom(@Path("id") long roomId, @Field("socketId") String socketId);

    @GET("api/rooms/{id}/members")
    Single<List<User>> getRoomMembers(@Path("id") long roomId);

    /**
     * exclude is a primitive boolean, so the query always carries it as true or false.
     */
    @DELETE("api/rooms/{id}/members/{userId}")
    Single<Response<Void>> removeRoomMember(@Path("id") long roomId, @Path("userId") long userId, @Query("exclude") boolean exclude);

    // Tokens and purchases
    @GET("api/tokens/products")
    Single<List<TokenProduct>> getTokenProducts();

    @FormUrlEncoded
    @POST("api/purchases")
    Single<Response<Void>> validatePurchase(@Field("productId") String productId, @Field("purchaseToken") String purchaseToken);

    /**
     * Same request as validatePurchase.
     */
    @FormUrlEncoded
    @POST("api/purchases")
    Single<Response<Void>> sendPurchase(@Field("productId") String productId, @Field("purchaseToken") String purchaseToken);
}
