/*
 * Keeps login data, onboarding flags, notification settings, configurations and small user choices
 * in one private SharedPreferences file. Every accessor fetches the file through
 * App.getInstance(), and writes use apply(), which updates memory at once and saves to disk in the
 * background, so a read right after a write sees the new value. saveLogin writes the token and
 * onboarding flags together, and clear() wipes everything, which also logs the user out.
 */
package db;

import android.content.Context;
import android.content.SharedPreferences;

import hub.mtel.kissmatch.App;
import hub.mtel.kissmatch.domain.AccessToken;
import hub.mtel.kissmatch.domain.AstroSign;
import hub.mtel.kissmatch.domain.CallConfiguration;
import hub.mtel.kissmatch.domain.Configuration;

/**
 * The logged-in session and the user's local choices, kept in SharedPreferences. Where two names
 * read or write one value they use one key.
 */
public final class SessionStore {

    private static SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences("hub.mtel.kissmatch.Session", Context.MODE_PRIVATE);
    }

    private static boolean get(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    private static void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * Storing null removes the key in SharedPreferences, so the matching getter then returns its
     * default.
     */
    private static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void clear() {
        prefs().edit().clear().apply();
    }

    // Login: written by the login step
    public static void saveLogin(AccessToken token) {
        // All six values go in one edit, so they are saved together.
        prefs().edit()
                .putString("access_token", token.getAccessToken())
                .putLong("user_id", token.getUserId())
                .putBoolean("new_user", token.isNewUser())
                .putBoolean("birth_data_missing", token.isBirthDataMissing())
                .putBoolean("profile_image_missing", token.isProfileImageMissing())
                .putBoolean("referral_available", token.isReferralAvailable())
                .apply();
    }

    public static String getAccessToken() {
        return prefs().getString("access_token", null);
    }

    public static boolean isLoggedIn() {
        // Login state is simply whether a token is stored.
        return getAccessToken() != null;
    }

    public static long getUserId() {
        // Gives -1 when no login has been saved.
        return prefs().getLong("user_id", -1);
    }

    // Onboarding steps
    public static boolean isGenderMissing() {
        // Reads the new_user flag saved from the token, the same key setNewUser writes.
        return get("new_user", false);
    }

    public static void setNewUser(boolean newUser) {
        put("new_user", newUser);
    }

    public static boolean isBirthDataMissing() {
        return get("birth_data_missing", false);
    }

    public static void setBirthDataMissing(boolean missing) {
        put("birth_data_missing", missing);
    }

    public static boolean isProfileImageMissing() {
        return get("profile_image_missing", false);
    }

    /**
     * Writes the key isProfileImageMissing reads.
     */
    public static void setProfileImagePending(boolean pending) {
        put("profile_image_missing", pending);
    }

    public static void setKissImagePending(boolean pending) {
        put("kiss_image_pending", pending);
    }

    public static boolean isReferralAvailable() {
        return get("referral_available", false);
    }

    public static void setReferralAvailable(boolean available) {
        put("referral_available", available);
    }

    // The user's sun sign and avatar
    public static AstroSign getAstroSign() {
        String sign = prefs().getString("astro_sign", null);
        // The sign is stored under its enum constant name; valueOf throws if the stored text
        // matches no AstroSign constant.
        return sign == null ? null : AstroSign.valueOf(sign);
    }

    public static boolean hasAstrologicalSunSign() {
        return getAstroSign() != null;
    }

    public static void setAstrologicalSunSign(AstroSign sign) {
        // Null removes the key, so hasAstrologicalSunSign becomes false.
        put("astro_sign", sign == null ? null : sign.name());
    }

    public static String getUserImageUrl() {
        return prefs().getString("user_image_url", null);
    }

    public static void setPrivateAvatarUrl(String url) {
        // Stored under user_image_url, the key getUserImageUrl reads.
        put("user_image_url", url);
    }

    // Language sent with push messages
    public static String getPushLanguage() {
        return prefs().getString("push_language", null);
    }

    public static void setPushLanguage(String language) {
        put("push_language", language);
    }

    public static void saveLocale(String locale) {
        // The locale is kept as the push language, under the same key.
        setPushLanguage(locale);
    }

    public static void setPushTokenRegistered(boolean registered) {
        put("push_token_registered", registered);
    }

    // Notification settings, loaded from the server once
    public static boolean shouldLoadNotificationSettings() {
        // The chat key stands for the whole group, since setNotificationSettings writes all three
        // at once; until then every flag reads true.
        return !prefs().contains("notification_chat");
    }

    public static void setNotificationSettings(boolean chat, boolean relationshipRequest, boolean other) {
        prefs().edit()
                .putBoolean("notification_chat", chat)
                .putBoolean("notification_relationship_request", relationshipRequest)
                .putBoolean("notification_other", other)
                .apply();
    }

    public static boolean isNotificationChat() {
        return get("notification_chat", true);
    }

    public static boolean areChatNotificationsEnabled() {
        return isNotificationChat();
    }

    public static boolean isNotificationRelationshipRequest() {
        return get("notification_relationship_request", true);
    }

    public static boolean areRelationshipNotificationsEnabled() {
        return isNotificationRelationshipRequest();
    }

    public static boolean isNotificationOther() {
        return get("notification_other", true);
    }

    public static boolean areOtherNotificationsEnabled() {
        return isNotificationOther();
    }

    public static boolean isChatMuted(long userId) {
        // One key per chat partner; for example, user id 42 uses chat_muted_42.
        return get("chat_muted_" + userId, false);
    }

    public static void setChatMuted(long userId, boolean muted) {
        put("chat_muted_" + userId, muted);
    }

    // Server configurations, stored as JSON
    public static Configuration getConfiguration() {
        // With nothing stored, Gson is given null and returns null, so callers get null before the
        // first save.
        return App.getGson().fromJson(prefs().getString("configuration", null), Configuration.class);
    }

    public static void setConfiguration(Configuration configuration) {
        put("configuration", App.getGson().toJson(configuration));
    }

    public static void saveConfiguration(Configuration configuration) {
        setConfiguration(configuration);
    }

    public static CallConfiguration getCallConfiguration() {
        return App.getGson().fromJson(prefs().getString("call_configuration", null), CallConfiguration.class);
    }

    public static void setCallConfiguration(CallConfiguration configuration) {
        put("call_configuration", App.getGson().toJson(configuration));
    }

    public static String getChatSuggestionLanguage() {
        return prefs().getString("chat_suggestion_language", null);
    }

    public static void setChatSuggestionLanguage(String language) {
        put("chat_suggestion_language", language);
    }

    // Image consent, asked once for every picker
    public static boolean hasConsent() {
        // One flag covers every picker: once accepted, it stays true until clear().
        return get("image_consent", false);
    }

    public static boolean hasImageConsent() {
        return hasConsent();
    }

    public static void acceptConsent() {
        put("image_consent", true);
    }

    public static void acceptImageConsent() {
        acceptConsent();
    }

    // Kisses accepted, for the rate-the-app prompt
    public static int getAcceptedKissCount() {
        return prefs().getInt("accepted_kiss_count", 0);
    }

    public static void setAcceptedKissCount(int count) {
        // Uses putInt directly, since the helpers here cover only booleans and strings.
        prefs().edit().putInt("accepted_kiss_count", count).apply();
    }

    public static boolean isAppRated() {
        return get("app_rated", false);
    }

    /**
     * Nothing but clear() sets this back to false.
     */
    public static void setAppRated() {
        put("app_rated", true);
    }
}
