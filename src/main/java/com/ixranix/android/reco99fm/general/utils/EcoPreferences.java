/*
 * Process-wide store for login, onboarding, invitation, sharing and resume-playback state, kept in
 * one private SharedPreferences file. setContextProvider must be called before the first
 * getInstance, because the constructor reads the static context to open the file. All setters go
 * through one shared static editor and persist with apply, except clear, which commits
 * synchronously. Getters return an empty string, zero or false when a key was never written. The
 * clear methods write empty strings, so that same empty default also means "absent".
 */
package com.ixranix.android.reco99fm.general.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixranix.android.reco99fm.liveradio.LiveRadioMediaContent;
import com.ixranix.android.reco99fm.liveradio.MediaContent;
import com.ixranix.android.reco99fm.liveradio.TalAviadMediaContent;
import com.ixranix.android.reco99fm.myMusic.OneTrackMediaContent;

/**
 * Shared preferences storage for the application.
 */
public class EcoPreferences {

    /**
     * Name of the preferences file; changing it leaves all previously stored values behind in the
     * old file.
     */
    private static final String KEY_APP = "eco_pro";
    private static final String USER_ID = "user_id";
    private static final String TOKEN_ID = "token_id";
    private static final String INSTANCE_ID = "instance_id";
    private static final String CONTENT_TO_LIKE = "content_to_like";
    private static final String RETURN_TO = "return_to";
    private static final String CONTINUE_LISTENING_ID = "continue_listening_id";
    private static final String CONTINUE_LISTENING_TYPE = "continue_listening_type";
    private static final String CONTINUE_LISTENING_POSITION = "continue_listening_position";
    private static final String CURRENT_ONBOARDING_QUESTION = "current_onboarding_question";
    private static final String ONBOARDING_VERSION = "onboarding_version";
    /**
     * Created lazily by getInstance; the prefs and editor fields are static, so every caller
     * shares them.
     */
    private static EcoPreferences instance = null;
    private static Context mContextProvider;
    private static SharedPreferences mPrefs;
    private static SharedPreferences.Editor mEditor;
    private static final String LIVE_RADIO_CONTENT_ID = "live_radio_media_content";
    private static final String SHARED_CONTENT_TYPE = "shared_content_type";
    private static final String SHARED_CONTENT_ID = "shared_content_id";

    private String DEEPLINK_EMAIL = "deeplink_email";

    private String INVITATION_ID = "invitation_id";

    private String INVITER_NAME = "inviter_name";

    private String SEEN_INTRO = "seen_intro";

    private String HAS_JUST_FINISHED_EMAIL_LOGIN = "has_just_finished_email_login";

    /**
     * Static getInstance method, returns EcoPreferences singleton object
     *
     * @return the single instance of this class.
     */
    public static EcoPreferences getInstance() {
        if (instance == null)
            instance = new EcoPreferences();
        return instance;
    }

    /**
     * Constructor for EcoPreferences, initializes SharedPreferences instance from shared prefs
     * name
     */
    private EcoPreferences() {
        mPrefs = mContextProvider.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        // One editor is reused for every write, so puts from one method and a later apply from
        // another are all persisted together.
        mEditor = mPrefs.edit();
    }

    public void clear() {
        // commit writes synchronously, so the wipe is finished before the seen-intro flag is put
        // back; swapping the two calls would erase that flag.
        mEditor.clear().commit();
        // Don't show user intro whatsoever
        setSeenIntro(true);
    }

    public void setCurrentOnboardingQuestion(int questionIndex) {
        mEditor.putInt(CURRENT_ONBOARDING_QUESTION, questionIndex);
        mEditor.apply();
    }

    public int getCurrentOnboardingQuestion() {
        return mPrefs.getInt(CURRENT_ONBOARDING_QUESTION, 0);
    }

    public void setOnboardingVersion(int onboardingVersion) {
        mEditor.putInt(ONBOARDING_VERSION, onboardingVersion);
        mEditor.apply();
    }

    /**
     * Empty string when no deeplink email has been saved.
     */
    public String getDeeplinkEmail() {
        return mPrefs.getString(DEEPLINK_EMAIL, "");
    }

    public void setDeeplinkEmail(String email) {
        mEditor.putString(DEEPLINK_EMAIL, email);
        mEditor.apply();
    }

    public int getOnboardingVersion() {
        return mPrefs.getInt(ONBOARDING_VERSION, 0);
    }

    public static void setContextProvider(Context context) {
        mContextProvider = context;
    }


    public String getIdToken() {
        // Reads the value written by setTokenId; returns an empty string when no token is stored.
        return mPrefs.getString(TOKEN_ID, "");
    }

    public void setTokenId(String token) {
        mEditor.putString(TOKEN_ID, token);
        mEditor.apply();
    }

    public void setUserId(String id) {
        mEditor.putString(USER_ID, id);
        mEditor.apply();
    }

    public void setJustFinishedEmailLogin(boolean didJustFinish) {
        mEditor.putBoolean(HAS_JUST_FINISHED_EMAIL_LOGIN, didJustFinish);
        mEditor.apply();
    }

    public boolean hasJustFinishedEmailLogin() {
        return mPrefs.getBoolean(HAS_JUST_FINISHED_EMAIL_LOGIN, false);
    }

    public String getUserId() {
        return mPrefs.getString(USER_ID, "");
    }

    public void saveInvitationData(String id, String name) {
        mEditor.putString(INVITATION_ID, id);
        mEditor.putString(INVITER_NAME, name);

        mEditor.apply();
    }

    public String getInvitationId() {
        return mPrefs.getString(INVITATION_ID, "");
    }

    public String getInviterName() {
        return mPrefs.getString(INVITER_NAME, "");
    }

    public void clearInvitation() {
        // Writes empty strings rather than removing the keys, so getInvitationId and
        // getInviterName read the same as if nothing had been set.
        saveInvitationData("", "");
    }

    public void saveSharedContent(String type, String id) {
        mEditor.putString(SHARED_CONTENT_TYPE, type);
        mEditor.putString(SHARED_CONTENT_ID, id);

        mEditor.apply();
    }

    public boolean hasPendingShare() {
        // Only the id decides; a stored type with an empty id still counts as no pending share.
        return !mPrefs.getString(SHARED_CONTENT_ID, "").isEmpty();
    }

    public String getShareContentType() {
        return mPrefs.getString(SHARED_CONTENT_TYPE, "");
    }

    public String getShareContentId() {
        return mPrefs.getString(SHARED_CONTENT_ID, "");
    }

    public void clearSharedContent() {
        saveSharedContent("", "");
    }

    public void setInstanceId(String id) {
        mEditor.putString(INSTANCE_ID, id).apply();
    }

    public String getInstanceId() {
        return mPrefs.getString(INSTANCE_ID, "");
    }

    public void setSeenIntro(boolean didSeeIntroScreen) {
        mEditor.putBoolean(SEEN_INTRO, didSeeIntroScreen).apply();
    }

    public boolean hasSeenIntro() {
        return mPrefs.getBoolean(SEEN_INTRO, false);
    }

    public void setContentToLike(String like) {
        mEditor.putString(CONTENT_TO_LIKE, like).apply();
    }

    public void clearContentToLike() {
        setContentToLike("");
    }

    public String getContentToLike() {
        return mPrefs.getString(CONTENT_TO_LIKE, "");
    }

    public void setReturnTo(String screenName) {
        mEditor.putString(RETURN_TO, screenName).apply();
    }

    public void clearReturnTo() {
        // Clearing writes an empty string, which getReturnTo returns just like an unset key.
        setReturnTo("");
    }

    public String getReturnTo() {
        return mPrefs.getString(RETURN_TO, "");
    }

    /**
     * MediaContent object will be stored in shared pref as its id and its type, both are a string
     *
     * @param content MediaContent object to save
     */
    public void saveContinueListening(MediaContent content, Long position) {
        // The two track types store their id and playback position; putLong unboxes the position,
        // so a null position throws NullPointerException here.
        if (content instanceof TalAviadMediaContent) {
            mEditor.putString(CONTINUE_LISTENING_ID, ((TalAviadMediaContent) content).getId()).apply();
            mEditor.putLong(CONTINUE_LISTENING_POSITION, position).apply();
        }
        if (content instanceof OneTrackMediaContent) {
            mEditor.putString(CONTINUE_LISTENING_ID, ((OneTrackMediaContent) content).getId()).apply();
            mEditor.putLong(CONTINUE_LISTENING_POSITION, position).apply();
        }
        if (content instanceof LiveRadioMediaContent) {
            // Live radio stores a fixed marker id instead of a content id and leaves any earlier
            // position untouched, so getContinueListeningPosition may still return the last
            // track's offset.
            mEditor.putString(CONTINUE_LISTENING_ID, LIVE_RADIO_CONTENT_ID).apply();
        }
        // The type is written for every content, including types that match none of the checks
        // above; a null content throws here because instanceof is false for null.
        mEditor.putString(CONTINUE_LISTENING_TYPE, content.getType().getContentName()).apply();
    }

    public boolean hasContinueListening() {
        // Keyed on the type, which every completed saveContinueListening writes, rather than on
        // the id.
        return !mPrefs.getString(CONTINUE_LISTENING_TYPE, "").isEmpty();
    }

    public String getContinueListeningType() {
        return mPrefs.getString(CONTINUE_LISTENING_TYPE, "");
    }

    public String getContinueListeningId() {
        return mPrefs.getString(CONTINUE_LISTENING_ID, "");
    }

    public Long getContinueListeningPosition() {
        // Returns 0 when no position was ever saved, for example after only a live radio save on a
        // fresh install.
        return mPrefs.getLong(CONTINUE_LISTENING_POSITION, 0L);
    }
}
