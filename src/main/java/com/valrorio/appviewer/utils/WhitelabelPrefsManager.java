/*
 * Stores app state in the default SharedPreferences behind a singleton: init must run once before
 * getInstance or any accessor, since prefs is a static field set only there. Each setter opens an
 * editor and commits with apply. Structured values such as recents, GDPR times, friend
 * associations, SSO config and cached apps are kept as JSON strings and rebuilt on read.
 * Map-valued setters read the whole map, change one entry and write the map back. The stored
 * environment drives which service base URIs are returned and which analytics tracker is active,
 * and a LOCAL_SERVER system property overrides those URIs.
 */
package com.valrorio.appviewer.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Organization;
import com.valrorio.appviewer.models.SsoConfig;
import com.valrorio.appviewer.user.MeridianUserSession;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.appviewer.utils.lists.ListUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.locationsharing.User;

import net.openid.appauth.AuthState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ApplySharedPref")
public class WhitelabelPrefsManager
{
   private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("WhitelabelPrefsManager");
   /** A system property that points the SDK at another server, e.g. the local one in stubs/. */
   public static final String LOCAL_SERVER = "navigate.server";
   /**
    * Set by init only; every instance method relies on prefs having been assigned there first.
    */
   private static WhitelabelPrefsManager instance;
   private static SharedPreferences prefs;

   private WhitelabelPrefsManager() { }

   /**
    * Throws IllegalStateException if init has not run yet.
    */
   public static WhitelabelPrefsManager getInstance() {
      if (instance == null) {
         throw new IllegalStateException("You must call init before getting the shared instance");
      }
      return instance;
   }

   /**
    * Later calls return the first instance and ignore their context, so the preferences always
    * come from the first context passed.
    */
   public static WhitelabelPrefsManager init(Context context) {
      if (instance != null) {
         return instance;
      }
      instance = new WhitelabelPrefsManager();
      prefs = PreferenceManager.getDefaultSharedPreferences(context);

      if (!prefs.getBoolean("pref_initialized", false)) {
         prefs.edit()
              .putBoolean("pref_initialized", true)
              .apply();
      }
      return instance;
   }

   /**
    * A null state removes the key instead of storing an empty value.
    */
   public void setAuthState(AuthState authState) {
      SharedPreferences.Editor editor = prefs.edit();
      if (authState == null) {
         editor.remove("pref_authstate");
      } else {
         // The state is kept as the string that authState.jsonSerializeString() returns.
         editor.putString("pref_authstate", authState.jsonSerializeString());
      }
      editor.apply();
   }

   /**
    * Moves a link to the front of the recents, replacing any entry with the same getId() compared
    * case-insensitively, and keeps at most five.
    */
   public void addRecentLink(Link l) {
      ArrayList<Link> recents = getSearchRecents();
      Link toRemove = null;
      // If several stored links match, only the last match is removed, because toRemove is
      // overwritten on each hit.
      for (Link link : recents) {
         if (link.getId().equalsIgnoreCase(l.getId())) {
            toRemove = link;
         }
      }
      if (toRemove != null) {
         recents.remove(toRemove);
      }
      // Add new at head of list and cap at 5 length
      recents.add(0, l);
      // Example: stored [A,B,C,D,E] plus a link whose id equals B's ignoring case gives
      // [new,A,C,D,E]. Adding a new id F instead gives [F,A,B,C,D], and E is dropped.
      while (recents.size() > 5) {
         recents.remove(5);
      }
      // Serialize and update in prefs
      JSONArray array = new JSONArray();
      for (int i = 0; i < recents.size(); i++) {
         // A link whose toJson throws is logged and skipped, so it disappears from the stored
         // list.
         try {
            array.put(recents.get(i).toJson());
         } catch (Exception e) {
            logger.error("Error serializing link", e);
         }
      }
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("pref_search_recents", array.toString());
      editor.apply();
   }

   /**
    * The tagline goes under the pref_userinfo_username key, and getUserInfo reads that key back
    * with withTagline; both sides must change together.
    */
   public void setUserInfo(UserInfo userInfo) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("pref_userinfo_name", userInfo.getName());
      editor.putString("pref_userinfo_image_url", userInfo.getImageUrl());
      editor.putString("pref_userinfo_badge", userInfo.getBadge());
      editor.putString("pref_userinfo_username", userInfo.getTagline());
      editor.apply();
   }

   /**
    * A null session stores null under all three keys, which SharedPreferences.Editor treats as
    * removal. getSession then builds a session with all fields null.
    */
   public void setSession(MeridianUserSession session) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("pref_sessionid", session == null ? null : session.getSessionId());
      editor.putString("pref_meridian_sessiontoken", session == null ? null : session.getToken());
      editor.putString("pref_meridian_username", session == null ? null : session.getUsername());
      editor.apply();
   }

   /**
    * Null removes the entry, so getCacheApp returns null afterwards.
    */
   public void setCacheApp(JSONObject json) {
      SharedPreferences.Editor editor = prefs.edit();
      if (json == null) {
         editor.remove("cache_app");
      } else {
         editor.putString("cache_app", json.toString());
      }
      editor.apply();
   }

   public void setShareMyLocation(boolean shareMyLocation) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("pref_appviewer_sharemylocation", shareMyLocation);
      editor.apply();
   }

   /**
    * Records the current epoch millis for this organization's id. A second acceptance overwrites
    * the first, and other organizations' times are kept.
    */
   public void saveGdprAcceptance(Organization org) {
      Map<String, Long> times = getGdprAcceptanceTimes();
      times.put(org.getId(), System.currentTimeMillis());
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("pref_gdpr_acceptance_time", new JSONObject(times).toString());
      editor.apply();
   }

   public void setSsoConfig(SsoConfig ssoConfig) {
      SharedPreferences.Editor editor = prefs.edit();
      if (ssoConfig == null) {
         editor.remove("pref_sso_config");
      } else {
         editor.putString("pref_sso_config", ssoConfig.toJson().toString());
      }
      editor.apply();
   }

   /**
    * One aKey per sKey; putting an existing sKey replaces its old value.
    */
   public void putFriendsAssociation(String sKey, String aKey) {
      Map<String, String> existing = getFriendsAssociations();
      existing.put(sKey, aKey);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("pref_friends_associations", new JSONObject(existing).toString());
      editor.apply();
   }

   public void setFirstTimeUserExperience(boolean firstTimeUserExperience) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("pref_first_time_user_experience", firstTimeUserExperience);
      editor.apply();
   }

   public void setSsoPrompt(String prompt) {
      SharedPreferences.Editor editor = prefs.edit();
      if (StringUtils.isNullOrEmpty(prompt)) {
         editor.remove("pref_sso_prompt");
      } else {
         editor.putString("pref_sso_prompt", prompt);
      }
      editor.apply();
   }

   public void setDebugModeUnlocked(boolean unlocked) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("pref_debug_mode_unlocked", unlocked);
      editor.apply();
   }

   /**
    * Removes every entry whose value equals aKey and rewrites prefs after each removal. Removing
    * while iterating works because the map is a ConcurrentHashMap. aKey must not be null, since
    * equals is called on it.
    */
   public void removeFriendsAssociation(String aKey) {
      Map<String, String> existing = getFriendsAssociations();
      for (Map.Entry<String, String> entry : existing.entrySet()) {
         if (entry != null
                 && entry.getKey() != null
                 && entry.getValue() != null
                 && aKey.equals(entry.getValue())) {
            String sKey = entry.getKey().toString();
            if (!StringUtils.isNullOrEmpty(sKey)) {
               existing.remove(sKey);
               SharedPreferences.Editor editor = prefs.edit();
               editor.putString("pref_friends_associations", new JSONObject(existing).toString());
               editor.apply();
            }
         }
      }
   }

   /**
    * A null user clears only the key; the other fields stay stored, but getFriendsUser returns
    * null without a key.
    */
   public void setFriendsUser(User user) {
      SharedPreferences.Editor editor = prefs.edit();
      if (user != null) {
         editor.putString("pref_friends_user_key", user.getKey());
         editor.putString("pref_friends_user_name", user.getFullName());
         editor.putString("pref_friends_user_password", user.getPassword());
         editor.putString("pref_friends_user_photourl", user.getPhotoURL());
      } else {
         editor.putString("pref_friends_user_key", null);
      }
      editor.apply();
   }

   public void setUserSession(UserSession userSession) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("pref_usersession_accesstoken", userSession.getAccessToken());
      editor.putString("pref_usersession_refreshtoken", userSession.getRefreshToken());
      editor.putLong("pref_usersession_refreshtoken_expiration",
              userSession.getExpiresAt());
      editor.putInt("pref_usersession_token_lifespan", userSession.getExpiresIn());
      editor.apply();
   }

   /**
    * Null removes the entry, so getRecentApp returns null afterwards.
    */
   public void setRecentApp(JSONObject json) {
      SharedPreferences.Editor editor = prefs.edit();
      if (json == null) {
         editor.remove("recent_app");
      } else {
         editor.putString("recent_app", json.toString());
      }
      editor.apply();
   }

   /**
    * Stores the lowercase constant name, which getEnvironment upper-cases back into the enum, then
    * switches analytics trackers to match the new environment.
    */
   public void setEnvironment(Environment env) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("pref_environment", env.toString().toLowerCase());
      editor.apply();
      updateAnalyticsTrackers();
   }

   /**
    * An unknown name, or a null name whose toUpperCase throws, is caught and logged, and
    * PRODUCTION is stored instead.
    */
   public void setEnvironmentByName(String environmentName) {
      Environment env = Environment.PRODUCTION;
      try {
         env = Environment.valueOf(environmentName.toUpperCase());
      } catch (Throwable tt) { logger.info("Environment %s couldn't be found", environmentName); }
      setEnvironment(env);
   }

   /**
    * Returns 0 when this organization has no stored acceptance time.
    */
   public long getGdprAcceptanceTime(Organization org) {
      Map<String, Long> times = getGdprAcceptanceTimes();
      return times.size() > 0 && times.get(org.getId()) != null ? times.get(org.getId()) : 0;
   }

   /**
    * Defaults to true until the user sets it.
    */
   public boolean isShareMyLocation() {
      return prefs.getBoolean("pref_appviewer_sharemylocation", true);
   }

   /**
    * Always returns an object; keys never set or cleared come back as null fields.
    */
   public MeridianUserSession getSession() {
      return new MeridianUserSession(
              prefs.getString("pref_sessionid", null),
              prefs.getString("pref_meridian_username", null),
              prefs.getString("pref_meridian_sessiontoken", null)
      );
   }

   /**
    * A missing expiration or lifespan reads as 0, and missing tokens as null.
    */
   public UserSession getUserSession() {
      return new UserSession.UserSessionBuilder()
              .withAccessToken(prefs.getString("pref_usersession_accesstoken", null))
              .withRefreshToken(prefs.getString("pref_usersession_refreshtoken", null))
              .withExpiresAt(prefs.getLong("pref_usersession_refreshtoken_expiration", 0))
              .withExpiresIn(prefs.getInt("pref_usersession_token_lifespan", 0))
              .build();
   }

   public UserInfo getUserInfo() {
      return new UserInfo.UserInfoBuilder()
              .withName(prefs.getString("pref_userinfo_name", null))
              .withImageUrl(prefs.getString("pref_userinfo_image_url", null))
              .withBadge(prefs.getString("pref_userinfo_badge", null))
              .withTagline(prefs.getString("pref_userinfo_username", null))
              .build();
   }

   public void clearUserInfo() {
      SharedPreferences.Editor editor = prefs.edit();
      editor.remove("pref_userinfo_name");
      editor.remove("pref_userinfo_image_url");
      editor.remove("pref_userinfo_badge");
      editor.remove("pref_userinfo_username");
      editor.apply();
   }

   /**
    * Removes both tokens and the expiration, so getUserSession then yields null tokens and an
    * expiration of 0.
    */
   public void clearUserSession() {
      SharedPreferences.Editor editor = prefs.edit();
      editor.remove("pref_usersession_accesstoken");
      editor.remove("pref_usersession_refreshtoken");
      editor.remove("pref_usersession_refreshtoken_expiration");
      editor.apply();
   }

   /**
    * When the LOCAL_SERVER system property is set it wins in every environment. Otherwise STAGING
    * and STAGING_EU share one host, PRODUCTION_EU has its own, and PRODUCTION keeps the default.
    */
   public Uri getEditUri() {
      if (System.getProperty(LOCAL_SERVER) != null) {
         return Uri.parse(System.getProperty(LOCAL_SERVER));
      }
      String editBase = "https://edit.service.example";
      switch (getEnvironment()) {
         case STAGING:
         case STAGING_EU:
            editBase = "https://staging-edit.service.example";
            break;
         case PRODUCTION_EU:
            editBase = "https://edit-eu.service.example";
            break;
      }
      return Uri.parse(editBase);
   }

   /**
    * Same selection as getEditUri, applied to the tags hosts.
    */
   public Uri getTagsUri() {
      if (System.getProperty(LOCAL_SERVER) != null) {
         return Uri.parse(System.getProperty(LOCAL_SERVER));
      }
      String tagsBase = "https://tags.service.example";
      switch (getEnvironment()) {
         case STAGING:
         case STAGING_EU:
            tagsBase = "https://staging-tags.service.example";
            break;
         case PRODUCTION_EU:
            tagsBase = "https://tags-eu.service.example";
            break;
      }
      return Uri.parse(tagsBase);
   }

   /**
    * Keeps exactly one of the two trackers active: the EU one for EU environments and the global
    * one otherwise.
    */
   public void updateAnalyticsTrackers() {
      String[] addTrackers;
      String[] removeTrackers;
      if (isEuEnvironment()) {
         addTrackers = new String[]{"UA-EU-TRACKER-PLACEHOLDER"};
         removeTrackers = new String[]{"UA-GLOBAL-TRACKER-PLACEHOLDER"};
      } else {
         addTrackers = new String[]{"UA-GLOBAL-TRACKER-PLACEHOLDER"};
         removeTrackers = new String[]{"UA-EU-TRACKER-PLACEHOLDER"};
      }
      MeridianAnalytics.replaceActiveTrackers(addTrackers, removeTrackers);
   }

   /**
    * Nothing stored defaults to PRODUCTION, and a stored name matching no constant is logged and
    * also yields PRODUCTION. Example: stored "staging_eu" upper-cases to STAGING_EU.
    */
   public Environment getEnvironment() {
      String envString = prefs.getString("pref_environment", Environment.PRODUCTION.toString());
      try {
         return Environment.valueOf(envString.toUpperCase());
      } catch (Throwable tt) {
         logger.info("Environment %s couldnt be found", envString);
      }
      return Environment.PRODUCTION;
   }

   /**
    * Returns the raw stored string, lowercase when written by setEnvironment, or empty when never
    * set, with no fallback to PRODUCTION.
    */
   public String getEnvironmentName() {
      return prefs.getString("pref_environment", "");
   }

   /**
    * Returns null when nothing is cached; stored text that is not valid JSON throws JSONException
    * to the caller.
    */
   public JSONObject getCacheApp() throws JSONException {
      String json = prefs.getString("cache_app", "");
      if (StringUtils.isNullOrEmpty(json)) {
         return null;
      }
      return new JSONObject(json);
   }

   public JSONObject getRecentApp() throws JSONException {
      String json = prefs.getString("recent_app", "");
      if (StringUtils.isNullOrEmpty(json)) {
         return null;
      }
      return new JSONObject(json);
   }

   /**
    * Returns null unless a non-empty key is stored; the other fields may still be null.
    */
   public User getFriendsUser() {
      String key = prefs.getString("pref_friends_user_key", null);
      if (StringUtils.isNullOrEmpty(key)) {
         return null;
      }
      User user = new User();
      user.setKey(prefs.getString("pref_friends_user_key", null));
      user.setFullName(prefs.getString("pref_friends_user_name", null));
      user.setPassword(prefs.getString("pref_friends_user_password",  null));
      user.setPhotoURL(prefs.getString("pref_friends_user_photourl", null));
      return user;
   }

   /**
    * Builds a fresh mutable map that the setters change and write back. An empty store or any
    * parse failure is swallowed, and the entries read before the failure are returned.
    */
   public Map<String, String> getFriendsAssociations() {
      Map<String, String> users = new ConcurrentHashMap<>();
      try {
         JSONObject json = new JSONObject(prefs.getString("pref_friends_associations", ""));
         Iterator<String> keys = json.keys();
         if (keys != null) {
            while (keys.hasNext()) {
               String sKey = keys.next();
               String aKey = json.getString(sKey);
               users.put(sKey, aKey);
            }
         }
      } catch (Exception ignored) {
      }
      return users;
   }

   public boolean isDebugModeUnlocked() {
      return prefs.getBoolean("pref_debug_mode_unlocked", false);
   }

   /**
    * Falls back to "login" when nothing is stored; setSsoPrompt removes the key for empty input,
    * so this default returns.
    */
   public String getSsoPrompt() {
      return prefs.getString("pref_sso_prompt", "login");
   }

   /**
    * Returns null when nothing is stored or when the stored JSON cannot be turned into a config;
    * that failure is logged.
    */
   public SsoConfig getSsoConfig() {
      String json = prefs.getString("pref_sso_config", null);
      if (StringUtils.isNullOrEmpty(json)) {
         return null;
      }
      try {
         return SsoConfig.fromNonNullJson(new JSONObject(json));
      } catch (Exception e) {
         logger.info("Failed to deserialize sso config");
      }
      return null;
   }

   /**
    * Same reading rules as getFriendsAssociations: an empty store gives an empty map, and a parse
    * failure keeps the entries read so far.
    */
   public Map<String, Long> getGdprAcceptanceTimes() {
      Map<String, Long> times = new ConcurrentHashMap<>();
      try {
         JSONObject json = new JSONObject(prefs.getString("pref_gdpr_acceptance_time", ""));
         Iterator<String> keys = json.keys();
         if (keys != null) {
            while (keys.hasNext()) {
               String key = keys.next();
               long time = json.getLong(key);
               times.put(key, time);
            }
         }
      } catch (Exception ignored) {
      }
      return times;
   }

   public boolean isFirstTimeUserExperience() {
      return prefs.getBoolean("pref_first_time_user_experience", true);
   }

   /**
    * Goes through getInstance, so it reads the environment from the shared singleton.
    */
   public boolean isEuEnvironment() {
      Environment env = getInstance().getEnvironment();
      return env == Environment.PRODUCTION_EU || env == Environment.STAGING_EU;
   }

   public boolean isProductionEnvironment() {
      Environment env = getInstance().getEnvironment();
      return env == Environment.PRODUCTION || env == Environment.PRODUCTION_EU;
   }

   public boolean isStagingEnvironment() {
      Environment env = getInstance().getEnvironment();
      return env == Environment.STAGING || env == Environment.STAGING_EU;
   }

   /**
    * A failure while reading stops the loop, logs it, and returns only the links parsed before it,
    * so an unreadable store gives an empty list.
    */
   public ArrayList<Link> getSearchRecents() {
      ArrayList<Link> recentLinks = ListUtils.newArrayList();
      try {
         String recentJson = prefs.getString("pref_search_recents", "");
         if (!StringUtils.isNullOrEmpty(recentJson)) {
            JSONArray array = new JSONArray(recentJson);
            for (int i = 0; i < array.length(); i++) {
               JSONObject json = array.getJSONObject(i);
               Link l = Link.parseJson(json);
               recentLinks.add(l);
            }
         }
      } catch (Exception e) {
         logger.error("Error de-serializing link", e);
      }
      return recentLinks;
   }

   /**
    * Stored as lowercase names by setEnvironment; renaming a constant makes previously stored
    * values fall back to PRODUCTION.
    */
   public enum Environment
   {
      PRODUCTION,
      PRODUCTION_EU,
      STAGING,
      STAGING_EU
   }
}
