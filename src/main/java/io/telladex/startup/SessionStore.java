/*
 * Process-wide session and content state: every field is static, so the singleton instance and all
 * callers share one copy for the life of the process. Getters hand back the live lists and maps
 * rather than copies, so callers fill and edit them in place, while setGroups swaps the whole
 * group list. UserSession persists the signed-in user as one JSON string in default
 * SharedPreferences, and LoginState holds per-login flags that reset replaces. loadFromPrefs must
 * run with a Context before any UserSession change is saved, and a GoogleSignInClient must be set
 * before getGoogleSignInClient is called.
 */
package io.telladex.startup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class SessionStore {
    /**
     * Read back through isEnabled; false until setEnabled runs.
     */
    private static boolean enabled;
    /**
     * Flat list searched by findGroupByName; setGroups replaces the reference, so a list obtained
     * earlier from getGroups no longer reflects the store.
     */
    private static ArrayList<ItemGroup> groups = new ArrayList();
    private static final HashMap<String, ArrayList<Note>> notesByKey = new HashMap();
    /**
     * The support, community and home tab indexes start at -1 and keep it until their setters run.
     */
    private static int supportTabIndex = -1;
    private static int communityTabIndex = -1;
    /**
     * Final lists handed out by their getters and edited in place; hasSavedItem scans savedItems
     * by key.
     */
    private static final ArrayList<ServiceItem> deadlineItems = new ArrayList<>();
    private static final ArrayList<ServiceItem> savedItems = new ArrayList<>();
    private static int homeTabIndex = -1;
    /**
     * Zero until setVersionCode runs.
     */
    private static long versionCode;
    private static boolean darkMode;
    private static final HashMap<String, String> viewedKeys = new HashMap<>();
    /**
     * Null until setPushPayload runs, and that setter accepts null, unlike most string setters
     * here.
     */
    private static String pushPayload;
    private static ArrayList<NoteGroup> holders = new ArrayList<>();
    private static final HashMap<String, ArrayList<ServiceItem>> itemsByCategory = new HashMap<>();
    private static final HashMap<String, ArrayList<ServiceItem>> itemsByRegion = new HashMap<>();
    private static int badgeCount;
    /**
     * Empty by default; setRegion throws on null, so region is never null.
     */
    private static String region = "";
    /**
     * Only read through getFavoriteTag; nothing in this class assigns it again.
     */
    private static String favoriteTag = "favorite";
    /** Set by requestServiceStatus when the server's top-level menu differs from the tabs shown. */
    private static boolean menuChanged;
    /**
     * Public, so it can be assigned directly as well as through setGoogleSignInClient;
     * getGoogleSignInClient throws while it is null.
     */
    public static GoogleSignInClient googleSignInClient;
    /**
     * The private constructor leaves this as the only instance, and its methods act on the static
     * fields.
     */
    public static final SessionStore instance = new SessionStore();
    private static String advertisingId = "";
    private static String deviceId = "";
    /**
     * userSession lives for the process and is cleared in place by reset, while loginState is
     * replaced there by a fresh object.
     */
    private static UserSession userSession = new SessionStore.UserSession();
    private static LoginState loginState = new SessionStore.LoginState();

    private SessionStore() {
    }

    public final void setAdvertisingId(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        advertisingId = str;
    }

    public final void setDarkMode(boolean darkMode) {
        SessionStore.darkMode = darkMode;
    }

    public final String getFavoriteTag() {
        return favoriteTag;
    }

    public final ArrayList<ServiceItem> getSavedItems() {
        return savedItems;
    }

    public final ArrayList<NoteGroup> getHolders() {
        return holders;
    }

    public final void setCommunityTabIndex(int i) {
        communityTabIndex = i;
    }

    public final HashMap<String, ArrayList<ServiceItem>> getItemsByCategory() {
        return itemsByCategory;
    }

    public final HashMap<String, ArrayList<ServiceItem>> getItemsByRegion() {
        return itemsByRegion;
    }

    public final int getBadgeCount() {
        return badgeCount;
    }

    public final void setPushPayload(String str) {
        pushPayload = str;
    }

    public final int getHomeTabIndex() {
        return homeTabIndex;
    }

    public final void setHomeTabIndex(int i) {
        homeTabIndex = i;
    }

    public final ArrayList<ServiceItem> getDeadlineItems() {
        return deadlineItems;
    }

    public final HashMap<String, ArrayList<Note>> getNotesByKey() {
        return notesByKey;
    }

    public final long getVersionCode() {
        return versionCode;
    }

    public final String getAdvertisingId() {
        return advertisingId;
    }

    /**
     * Linear scan of the top-level groups only, comparing names with equals; children lists are
     * not searched. The first match wins, so with two groups of the same name the earlier one is
     * returned, and no match gives null.
     */
    public final ItemGroup findGroupByName(String str) {
        Intrinsics.checkNotNullParameter(str, "groupName");
        Iterator it = groups.iterator();
        while (true) {
            if (!it.hasNext()) {
                return null;
            }
            ItemGroup group = (ItemGroup) it.next();
            if (Intrinsics.areEqual(str, group.getName())) {
                return group;
            }
        }
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final void setGoogleSignInClient(GoogleSignInClient client) {
        Intrinsics.checkNotNullParameter(client, "<set-?>");
        googleSignInClient = client;
    }

    public final void reset() {
        // A fresh LoginState starts with loggedIn, verified and registered all false.
        loginState = new LoginState();
        // Order matters: invalidateToken clears the token and saves, then clear wipes the identity
        // fields without saving, so the stored JSON still holds the old user id and email until a
        // later save.
        userSession.invalidateToken();
        userSession.clear();
    }

    public final boolean getMenuChanged() {
        return menuChanged;
    }

    public final void setMenuChanged(boolean changed) {
        menuChanged = changed;
    }

    /**
     * Keeps the signed-in email in the stored session. The callers pass the store's own
     * version code, which the stored session does not hold.
     */
    public final void saveSession(long versionCode, String email) {
        Intrinsics.checkNotNullParameter(email, "email");
        // Passing the current confirmation flag back keeps it unchanged, so only the email changes
        // before updateEmail saves.
        userSession.updateEmail(userSession.isEmailConfirmed(), email);
    }

    public final boolean isDarkMode() {
        return darkMode;
    }

    public final void setSupportTabIndex(int i) {
        supportTabIndex = i;
    }

    public final UserSession getUserSession() {
        return userSession;
    }

    public final void setBadgeCount(int i) {
        badgeCount = i;
    }

    public final HashMap<String, String> getViewedKeys() {
        return viewedKeys;
    }

    public final void setVersionCode(long value) {
        versionCode = value;
    }

    public final void setEnabled(boolean value) {
        enabled = value;
    }

    public final String getRegion() {
        return region;
    }

    public final GoogleSignInClient getGoogleSignInClient() {
        GoogleSignInClient client = googleSignInClient;
        if (client != null) {
            return client;
        }
        // Kotlin's helper always throws UninitializedPropertyAccessException naming the field, so
        // the throw below is never reached.
        Intrinsics.throwUninitializedPropertyAccessException("googleSignInClient");
        throw null;
    }

    public final ArrayList<ItemGroup> getGroups() {
        return groups;
    }

    public final void setRegion(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        region = str;
    }

    public final String getPushPayload() {
        return pushPayload;
    }

    public final void setGroups(ArrayList<ItemGroup> arrayList) {
        Intrinsics.checkNotNullParameter(arrayList, "<set-?>");
        groups = arrayList;
    }

    public final int getCommunityTabIndex() {
        return communityTabIndex;
    }

    public final LoginState getLoginState() {
        return loginState;
    }

    public final void setDeviceId(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        deviceId = str;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Linear scan by key; true on the first ServiceItem whose key equals the argument, false for
     * an empty list or no match.
     */
    public final boolean hasSavedItem(String str) {
        Intrinsics.checkNotNullParameter(str, "key");
        Iterator it = savedItems.iterator();
        while (it.hasNext()) {
            if (Intrinsics.areEqual(((ServiceItem) it.next()).getKey(), str)) {
                return true;
            }
        }
        return false;
    }

    public final int getSupportTabIndex() {
        return supportTabIndex;
    }

    /**
     * Holds one note's text, starting empty; setText rejects null.
     */
    public static final class Note {
        private String text = "";

        public final void setText(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.text = str;
        }

        public final void setBody(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
        }
    }

    /**
     * Group node with its own code, a parentCode, a level, an order and a list of nested child
     * groups; its string fields start empty and their setters reject null.
     */
    public static final class ItemGroup {
        /**
         * Live list with no setter; fill it through getChildren.
         */
        private ArrayList<ItemGroup> children = new ArrayList();
        private String code = "";
        private String description = "";
        private int level;
        private String name = "";
        private int order;
        private String parentCode = "";
        private String title = "";

        public final String getParentCode() {
            return this.parentCode;
        }

        public final void setParentCode(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.parentCode = str;
        }

        public final String getCode() {
            return this.code;
        }

        public final String getTitle() {
            return this.title;
        }

        public final int getOrder() {
            return this.order;
        }

        public final String getName() {
            return this.name;
        }

        public final int getLevel() {
            return this.level;
        }

        public final String getDescription() {
            return this.description;
        }

        public final ArrayList<ItemGroup> getChildren() {
            return this.children;
        }

        public final void setCode(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.code = str;
        }

        public final void setTitle(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.title = str;
        }

        public final void setOrder(int i) {
            this.order = i;
        }

        public final void setName(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.name = str;
        }

        public final void setLevel(int i) {
            this.level = i;
        }

        public final void setDescription(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.description = str;
        }
    }

    public static final class NoteGroup {
        private final ArrayList<Note> notes = new ArrayList<>();

        public final void setExpanded(boolean expanded) {
        }
    }

    /**
     * Three flags, all false in a new instance; reset swaps in a new instance rather than clearing
     * these.
     */
    public static final class LoginState {
        private boolean loggedIn;
        private boolean verified;
        /** The push token is registered for this login state; reset() starts a new state. */
        private boolean registered;

        public final boolean isRegistered() {
            return this.registered;
        }

        public final void setRegistered(boolean registered) {
            this.registered = registered;
        }

        public final boolean isVerified() {
            return this.verified;
        }

        public final boolean isLoggedIn() {
            return this.loggedIn;
        }

        public final void notifyStateChanged(boolean changed) {
        }

        public final void setLoggedIn(boolean loggedIn) {
            this.loggedIn = loggedIn;
        }

        public final void setVerified(boolean verified) {
            this.verified = verified;
        }
    }

    /**
     * Item record whose string fields start empty and whose setters reject null; visible starts
     * true and viewCount at zero.
     */
    public static final class ServiceItem {
        private String endDate = "";
        private String logoPath = "";
        private String groupName = "";
        private String bannerPath = "";
        private String comment = "";
        private String startDate = "";
        private String key = "";
        private String partnerName = "";
        private String partnerUrlWeb = "";
        private String name = "";
        private String linkUrl = "";
        private int viewCount;
        private boolean visible = true;

        /**
         * Shows only key, name and partnerUrlWeb; the other fields are left out.
         */
        @Override
        public String toString() {
            return "key:" + this.key + ",name:" + this.name + ",partnerUrlWeb:" + this.partnerUrlWeb;
        }

        public final String getLogoPath() {
            return this.logoPath;
        }

        public final String getBannerPath() {
            return this.bannerPath;
        }

        public final String getComment() {
            return this.comment;
        }

        public final String getStartDate() {
            return this.startDate;
        }

        public final String getKey() {
            return this.key;
        }

        public final String getGroupName() {
            return this.groupName;
        }

        public final String getName() {
            return this.name;
        }

        public final String getLinkUrl() {
            return this.linkUrl;
        }

        public final String getEndDate() {
            return this.endDate;
        }

        public final boolean isVisible() {
            return this.visible;
        }

        public final String getPartnerName() {
            return this.partnerName;
        }

        public final int getViewCount() {
            return this.viewCount;
        }

        public final void setLogoPath(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.logoPath = str;
        }

        public final void setBannerPath(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.bannerPath = str;
        }

        public final void setComment(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.comment = str;
        }

        public final void setStartDate(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.startDate = str;
        }

        public final void setKey(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.key = str;
        }

        public final void setGroupName(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.groupName = str;
        }

        public final void setPartnerUrlWeb(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.partnerUrlWeb = str;
        }

        public final void setName(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.name = str;
        }

        public final void setViewCount(int i) {
            this.viewCount = i;
        }

        public final void setLinkUrl(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.linkUrl = str;
        }

        public final void setEndDate(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.endDate = str;
        }

        public final void setVisible(boolean visible) {
            this.visible = visible;
        }

        public final void setPartnerName(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.partnerName = str;
        }
    }

    /**
     * Signed-in user record kept in memory and mirrored to SharedPreferences under the key user as
     * one JSON object. invalidateToken, updateEmail and updateFromJson mark it dirty and save at
     * once, while setPhoneCountryCode and clear change memory only.
     */
    public static final class UserSession {
        private String accessToken = "";
        private boolean emailConfirmed;
        /**
         * Dirty flag: saveToPrefs writes only when it is true and then clears it.
         */
        private boolean needsSave;
        /**
         * Null until loadFromPrefs runs.
         */
        private SharedPreferences prefs;
        private String emailAddress = "";
        /**
         * Seconds since the epoch, going by the comparison in isTokenValid; 0 after
         * invalidateToken.
         */
        private long tokenRefreshTime;
        private String userName = "";
        /**
         * Positive means a known user; 0 by default and after clear.
         */
        private long userId;

        /**
         * Any id of zero or below counts as no user.
         */
        private final boolean hasUserId() {
            return userId > 0;
        }

        private final void saveToPrefs() {
            try {
                if (this.needsSave) {
                    JSONObject jsonRoot = new JSONObject();
                    // Key names here must match those read in loadFromPrefs, spelling included, or
                    // the value is lost on reload.
                    jsonRoot.put("userId", this.userId);
                    jsonRoot.put("emailAddress", this.emailAddress);
                    jsonRoot.put("accessToken", this.accessToken);
                    jsonRoot.put("timestampTokenRefresh", this.tokenRefreshTime);
                    jsonRoot.put("has_withdraw_pin", this.hasWithdrawPin);
                    jsonRoot.put("is_email_confirm", this.emailConfirmed);
                    jsonRoot.put("phoneCountryCode", this.phoneCountryCode);
                    jsonRoot.put("userName", this.userName);
                    jsonRoot.put("phoneNumber", this.phoneNumber);
                    jsonRoot.put("normailizedPhoneNumber", this.normalizedPhoneNumber);
                    String json = jsonRoot.toString();
                    Intrinsics.checkNotNullExpressionValue(json, "jsonRoot.toString()");
                    SharedPreferences.Editor edit = null;
                    // prefs is null until loadFromPrefs has run; then edit stays null and nothing
                    // is written, yet needsSave is still cleared below, so the change is not
                    // retried.
                    SharedPreferences sharedPreferences = this.prefs;
                    if (sharedPreferences != null) {
                        edit = sharedPreferences.edit();
                    }
                    if (edit != null) {
                        edit.putString("user", json);
                    }
                    if (edit != null) {
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so this call does not block.
                        edit.apply();
                    }
                    this.needsSave = false;
                }
            } catch (Throwable thrown) {
                // Any throwable, including the checked JSONException that put declares, reaches
                // the caller unchanged through rethrow.
                throw rethrow(thrown);
            }
        }

        public final String getAccessToken() {
            return this.accessToken;
        }

        public final String getPhoneCountryCode() {
            return this.phoneCountryCode;
        }

        public final long getTokenRefreshTime() {
            return this.tokenRefreshTime;
        }

        private boolean hasWithdrawPin;
        private String phoneCountryCode = "";
        private String phoneNumber = "";
        private String normalizedPhoneNumber = "";

        public final void invalidateToken() {
            // With the token blank and the refresh time 0, isLoggedIn and isTokenValid both return
            // false, while the user id stays.
            this.accessToken = "";
            this.tokenRefreshTime = 0L;
            this.needsSave = true;
            saveToPrefs();
        }

        public final boolean isTokenValid() {
            if (!isLoggedIn()) {
                return false;
            }
            // Compared in whole seconds, and equality still counts as valid. Example: refresh time
            // 1700 with the clock at 1699999 ms gives 1699 s, valid; at 1701000 ms it gives 1701
            // s, expired.
            return this.tokenRefreshTime >= System.currentTimeMillis() / 1000;
        }

        /**
         * A user without an id has not signed in on this device yet and is shown the intro.
         */
        public final boolean shouldShowIntro() {
            return !hasUserId();
        }

        public final boolean isEmailConfirmed() {
            return this.emailConfirmed;
        }

        public final boolean isLoggedIn() {
            if (!hasUserId()) {
                return false;
            }
            // isBlank is true for empty and whitespace-only text, so a token of spaces counts as
            // logged out.
            return !StringsKt.isBlank(this.accessToken);
        }

        public final void loadFromPrefs(Context context) {
            // Keeps the preferences reference that every later saveToPrefs writes through.
            this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences sharedPreferences = this.prefs;
            String str = null;
            if (sharedPreferences != null) {
                // Null when no user entry has been stored.
                str = sharedPreferences.getString("user", str);
            }

            try {
                // A null or malformed string throws here and the catch below swallows it, leaving
                // every field as it was.
                JSONObject jsonRoot = new JSONObject(str);
                // Missing keys do not throw: the opt methods give 0, false or an empty string.
                this.userId = jsonRoot.optLong("userId");
                String optString = jsonRoot.optString("emailAddress");
                Intrinsics.checkNotNullExpressionValue(optString, "jsonRoot.optString(\"emailAddress\")");
                this.emailAddress = optString;
                String optString2 = jsonRoot.optString("accessToken");
                Intrinsics.checkNotNullExpressionValue(optString2, "jsonRoot.optString(\"accessToken\")");
                this.accessToken = optString2;
                this.tokenRefreshTime = jsonRoot.optLong("timestampTokenRefresh");
                this.hasWithdrawPin = jsonRoot.optBoolean("has_withdraw_pin");
                this.emailConfirmed = jsonRoot.optBoolean("is_email_confirm");
                String optString3 = jsonRoot.optString("phoneCountryCode");
                Intrinsics.checkNotNullExpressionValue(optString3, "jsonRoot.optString(\"phoneCountryCode\")");
                this.phoneCountryCode = optString3;
                String optString4 = jsonRoot.optString("userName");
                Intrinsics.checkNotNullExpressionValue(optString4, "jsonRoot.optString(\"userName\")");
                this.userName = optString4;
                String optString5 = jsonRoot.optString("phoneNumber");
                Intrinsics.checkNotNullExpressionValue(optString5, "jsonRoot.optString(\"phoneNumber\")");
                this.phoneNumber = optString5;
                String optString6 = jsonRoot.optString("normailizedPhoneNumber");
                Intrinsics.checkNotNullExpressionValue(optString6, "jsonRoot.optString(\"normailizedPhoneNumber\")");
                this.normalizedPhoneNumber = optString6;
            } catch (Exception ex) {
            }
        }

        /**
         * Sets both values, marks the session dirty and saves at once.
         */
        public final void updateEmail(boolean confirmed, String str) {
            Intrinsics.checkNotNullParameter(str, "email");
            this.emailConfirmed = confirmed;
            this.emailAddress = str;
            this.needsSave = true;
            saveToPrefs();
        }

        public final void setPhoneCountryCode(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.phoneCountryCode = str;
        }

        public final void setHasWithdrawPin(boolean value) {
        }

        public final void updateFromJson(JSONObject jsonRoot) {
            Intrinsics.checkNotNullParameter(jsonRoot, "jsonRoot");
            // The otp_required token takes precedence: when both its id and token are present only
            // the access token changes, the id from this field is not stored, and user_info is
            // skipped.
            long optLong = jsonRoot.optLong("otp_required_user_id");
            String optString = jsonRoot.optString("otp_required_access_token");
            // Example: id 7 with a blank token falls through to user_info, and id 0 falls through
            // whatever the token is.
            if (optLong > 0) {
                Intrinsics.checkNotNullExpressionValue(optString, "otpRequiredAccessToken");
                if (!StringsKt.isBlank(optString)) {
                    this.accessToken = optString;
                    this.needsSave = true;
                    // The save goes through the store's shared session, so it writes this object's
                    // change only when this is that session.
                    SessionStore.instance.getUserSession().saveToPrefs();
                    return;
                }
            }
            // A missing or non-object user_info leaves the session untouched.
            JSONObject optJSONObject = jsonRoot.optJSONObject("user_info");
            if (optJSONObject != null) {
                Log.d("Startup", "createByJSON. UerInfo received");
                long optLong2 = optJSONObject.optLong("user_id");
                String optString2 = optJSONObject.optString("access_token");
                long optLong3 = optJSONObject.optLong("timestamp_token_refresh");
                boolean optBoolean = optJSONObject.optBoolean("has_withdraw_pin");
                AppUtils helper = AppUtils.INSTANCE;
                boolean isPositiveInt = helper.isPositiveInt(optJSONObject, "is_email_confirm");
                // Missing text fields default to an empty string, so the assignments below never
                // store null.
                String optString3 = optJSONObject.optString("email_address", "");
                String optString4 = optJSONObject.optString("personal_name", "");
                String optString5 = optJSONObject.optString("phone_number", "");
                Intrinsics.checkNotNullExpressionValue(optString5, "phoneNumber");
                // Both AppUtils values are computed before the id and token check, even when that
                // check rejects the data.
                String localPhoneNumber = helper.getLocalPhoneNumber(optString5);
                // Applied only with an id above 0 and a non-blank token; otherwise no field
                // changes. phoneCountryCode is never set here.
                if (optLong2 > 0) {
                    Intrinsics.checkNotNullExpressionValue(optString2, "accessToken");
                    if (!StringsKt.isBlank(optString2)) {
                        this.userId = optLong2;
                        this.accessToken = optString2;
                        this.tokenRefreshTime = optLong3;
                        this.hasWithdrawPin = optBoolean;
                        this.emailConfirmed = isPositiveInt;
                        Intrinsics.checkNotNullExpressionValue(optString3, "emailAddress");
                        this.emailAddress = optString3;
                        Intrinsics.checkNotNullExpressionValue(optString4, "personalName");
                        this.userName = optString4;
                        // The raw phone_number goes to normalizedPhoneNumber and the form returned
                        // by AppUtils.getLocalPhoneNumber to phoneNumber.
                        this.normalizedPhoneNumber = optString5;
                        this.phoneNumber = localPhoneNumber;
                        this.needsSave = true;
                        SessionStore.instance.getUserSession().saveToPrefs();
                    }
                }
            }
        }

        public final void clear() {
            // accessToken, tokenRefreshTime and normalizedPhoneNumber are left as they are and
            // nothing is saved; with userId 0, hasUserId and isLoggedIn turn false and
            // shouldShowIntro true.
            this.userId = 0L;
            this.phoneCountryCode = "";
            this.phoneNumber = "";
            this.emailAddress = "";
            this.hasWithdrawPin = false;
            this.emailConfirmed = false;
            this.userName = "";
        }

        // Rethrows a checked exception without declaring it.
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast to the type variable is erased, so the original throwable is thrown
            // unchanged; the RuntimeException return type only lets callers write throw
            // rethrow(...).
            throw (T) thrown;
        }
    }
}
