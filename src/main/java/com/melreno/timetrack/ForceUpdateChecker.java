/*
 * Reads three Firebase Remote Config values and, when the update flag is true and the configured
 * version string differs from the installed versionName, passes the configured store URL to a
 * listener. Callers start with with(context), may set the listener through onUpdateNeeded, and
 * then call Builder.check, which builds the checker and runs check at once. The check only reads
 * whatever values the Remote Config singleton already holds and never fetches or activates
 * anything itself, so any fetch has to happen before it.
 */
package com.melreno.timetrack;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Tells the listener the store URL when the remote config says an update is required and the
 * required version differs from this app's versionName.
 */
public class ForceUpdateChecker {

    private static final String TAG = ForceUpdateChecker.class.getSimpleName();

    public static final String KEY_UPDATE_REQUIRED = "force_update_required";
    public static final String KEY_CURRENT_VERSION = "force_update_current_version";
    public static final String KEY_UPDATE_URL = "force_update_store_url";

    private final Context context;
    private OnUpdateNeededListener onUpdateNeededListener;

    public interface OnUpdateNeededListener {
        void onUpdateNeeded(String updateUrl);
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    private ForceUpdateChecker(Context context, OnUpdateNeededListener onUpdateNeededListener) {
        this.context = context;
        this.onUpdateNeededListener = onUpdateNeededListener;
    }

    public void check() {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        if (remoteConfig.getBoolean(KEY_UPDATE_REQUIRED)) {
            String currentVersion = remoteConfig.getString(KEY_CURRENT_VERSION);
            String appVersion = getAppVersion(context);
            String updateUrl = remoteConfig.getString(KEY_UPDATE_URL);

            // The versions are compared as plain strings, not ordered, so any mismatch counts,
            // higher or lower. If versionName could not be read, the empty string is compared
            // instead. With no listener set, the mismatch is silently ignored.
            if (!TextUtils.equals(currentVersion, appVersion) && onUpdateNeededListener != null) {
                onUpdateNeededListener.onUpdateNeeded(updateUrl);
            }
        }
    }

    /**
     * Looks up this package's own PackageInfo. If the package manager throws
     * NameNotFoundException, the message is logged and the initial empty string is returned.
     */
    private String getAppVersion(Context context) {
        String result = "";
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    public static class Builder {

        private final Context context;
        private OnUpdateNeededListener onUpdateNeededListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder onUpdateNeeded(OnUpdateNeededListener onUpdateNeededListener) {
            this.onUpdateNeededListener = onUpdateNeededListener;
            return this;
        }

        /**
         * Building and checking happen in one call, so onUpdateNeeded must be called before this
         * or the result has nowhere to go.
         */
        public ForceUpdateChecker check() {
            ForceUpdateChecker forceUpdateChecker = new ForceUpdateChecker(context, onUpdateNeededListener);
            forceUpdateChecker.check();
            return forceUpdateChecker;
        }
    }
}
