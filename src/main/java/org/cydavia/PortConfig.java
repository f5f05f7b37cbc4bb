package org.cydavia;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** Per-title metadata read from the APK's manifest meta-data:
 *  <ul>
 *    <li><b>org.cydavia.ARCHIVE</b> — released archive filename presented to the player</li>
 *    <li><b>org.cydavia.SHA256</b> — SHA-256 of the expected executable</li>
 *    <li><b>org.cydavia.GAME_XBE</b> — name of the expected executable</li>
 *    <li><b>org.cydavia.ARCHIVE_ROOT</b> — whether files sit at the archive root</li>
 *    <li><b>org.cydavia.REQUIRED_PATHS</b> — the comma-separated top-level directories that
 *        must be present in the verified archive</li>
 *  </ul> */
final class PortConfig {
    /**
     * Filled on first use and kept for the life of the process.
     */
    private static Bundle cached;

    /**
     * Synchronized because the UI and import threads both read it.
     */
    private static synchronized Bundle metadata(Context context) {
        if (cached != null) return cached;
        try {
            ApplicationInfo application = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // With no meta-data at all, every getter falls back to its default.
            cached = application.metaData == null ? Bundle.EMPTY : application.metaData;
            return cached;
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException("Application metadata unavailable", error);
        }
    }

    static String archive(Context context) { return metadata(context).getString("org.cydavia.ARCHIVE"); }
    /**
     * Null when unset, and then no executable hash can match.
     */
    static String sha256(Context context) { return metadata(context).getString("org.cydavia.SHA256"); }
    static String executable(Context context) {
        return metadata(context).getString("org.cydavia.GAME_XBE", "default.xbe");
    }
    static boolean archiveRoot(Context context) {
        return metadata(context).getBoolean("org.cydavia.ARCHIVE_ROOT", false);
    }
    static String[] requiredPaths(Context context) {
        // Split on commas without trimming, so spaces around names become part of them.
        return metadata(context).getString("org.cydavia.REQUIRED_PATHS", "media").split(",");
    }
    /** Value of the title's FOLDER_ONLY flag (false when unset). */
    static boolean folderOnly(Context context) {
        return metadata(context).getBoolean("org.cydavia.FOLDER_ONLY", false);
    }
    /** Control scheme selection shown before start ("" = skip the screen). Value
     *  "gun-vcop3" reveals the two-player layout choice. */
    static String controls(Context context) {
        return metadata(context).getString("org.cydavia.CONTROLS", "");
    }
}
