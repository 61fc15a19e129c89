/*
 * Routes rename, delete and write calls for files on the removable SD card through
 * DocumentFileUtils when a document tree URI is known, and opens LollipopFileActivity to ask for
 * one when it is not. The tree URI is read from the static DocumentFileUtils.treeUri or, when that
 * is empty, from the "doc_tree_uri" preference, and cached back into the static field. The SD root
 * path and volume label are found by reflection and cached in static fields shared by all callers.
 * Delete and output-stream calls throw IOException after starting the access screen, so callers
 * must retry once the user has granted access.
 */
package org.test.flashtest.util.lollipop;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import zipper.editor.R;

import joa.zipper.editor.util.Logger;

import lib.base.app.prefs.PreferenceUtil;

import lib.base.app.util.NumberUtils;

public class SdCardAccess {

    /**
     * Cached SD root; an empty value means not yet found and is searched for again on the next
     * getSdCardPath call.
     */
    public static String sdCardPath = "";
    public static String sdCardLabel = "";

    /**
     * Renames only when a tree URI exists and DocumentFileUtils.canCreateFileInDir passes; a
     * failed check opens the access screen and returns false. If the check throws, the rename is
     * still attempted.
     */
    public static boolean renameOnSdCard(Context context, File parentDir, String fromName, String toName) {
        boolean ret = false;
        boolean openAccess = true;
        if (hasSdCardAccess(context)) {
            try {
                openAccess = !DocumentFileUtils.canCreateFileInDir(context, parentDir);
            } catch (Exception e) {
                Logger.logException(e);
                openAccess = false;
            }
            if (!openAccess)
                ret = DocumentFileUtils.renameFile(context, parentDir, fromName, toName);
        }
        if (openAccess) {
            startAccessActivity(context);
        }
        return ret;
    }

    /**
     * Any non-empty stored URI counts as access; whether the grant still works is not checked
     * here.
     */
    private static boolean hasSdCardAccess(Context context) {
        String treeUri;
        treeUri = DocumentFileUtils.treeUri;
        if (TextUtils.isEmpty(treeUri)) {
            treeUri = PreferenceUtil.getString(context, "doc_tree_uri", "");
            DocumentFileUtils.treeUri = treeUri;
        }

        if (NumberUtils.isNotEmpty(treeUri))
            return true;
        else
            return false;
    }

    public static String getSdCardPath(Context context) {
        if (TextUtils.isEmpty(sdCardPath))
            sdCardPath = findSdCardPath(context);
        return sdCardPath;
    }

    /**
     * Scans all storage volumes by reflection and keeps the label of a mounted, non-primary,
     * removable volume whose path does not contain "usb"; when several match, the last one wins.
     * Returns null below Honeycomb or on reflection failure, and an empty string when no volume
     * matches.
     */
    public static String getRemovableVolumeLabel(Context context) {
        // Only a non-empty label is cached, so a failed or empty lookup repeats on each call.
        if (!TextUtils.isEmpty(sdCardLabel))
            return sdCardLabel;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return null;
        }

        final StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Method m = storage.getClass().getMethod("getVolumeList");
            Object[] list = (Object[]) m.invoke(storage);
            for (Object obj : list) {
                boolean isremovable = (Boolean) obj.getClass().getMethod("isRemovable").invoke(obj);
                String label = (String) obj.getClass().getMethod("getUserLabel").invoke(obj);
                String state = (String) obj.getClass().getMethod("getState").invoke(obj);

                // An unknown (empty) state is treated as mounted
                boolean mounted = TextUtils.isEmpty(state) || (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                if (mounted && !(Boolean) obj.getClass().getMethod("isPrimary").invoke(obj) && isremovable) {
                    String path = (String) obj.getClass().getMethod("getPath").invoke(obj);
                    if (!TextUtils.isEmpty(path)) {
                        if (!path.toLowerCase().contains("usb")) {
                            sdCardLabel = label;
                        }
                    }
                }
            }
            return sdCardLabel;
        } catch (NoSuchMethodException e) {
            Logger.logException(e);
        } catch (IllegalAccessException e) {
            Logger.logException(e);
        } catch (InvocationTargetException e) {
            Logger.logException(e);
        } catch (Exception e) {
            Logger.logException(e);
        }
        return null;
    }

    /**
     * Starting an activity from a non-Activity context throws AndroidRuntimeException, so the call
     * is repeated with FLAG_ACTIVITY_NEW_TASK.
     */
    public static void startAccessActivity(Context context) {
        Intent intent = new Intent(context, LollipopFileActivity.class);
        try {
            context.startActivity(intent);
        } catch (AndroidRuntimeException e) {
            Logger.logException(e);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Deletes through the document tree when access is known; otherwise it opens the access screen
     * and throws, so false is returned only when DocumentFileUtils.deleteFile fails.
     */
    public static boolean deleteFile(Context context, File parentPath, String fileName) throws IOException {
        boolean ret = false;
        boolean openAccess = false;
        if (hasSdCardAccess(context)) {
            File file = new File(parentPath, fileName);
            ret = DocumentFileUtils.deleteFile(context, file);
        } else {
            openAccess = true;
        }
        if (openAccess) {
            startAccessActivity(context);
            throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
        }
        return ret;
    }

    public static OutputStream openOutputStream(Context context, File parentPath, String fileName) throws IOException {
        return openOutputStreamWithAppend(context, parentPath, fileName, false);
    }

    /**
     * isAppend is passed on to DocumentFileUtils.getOutputStream; without a stored tree URI no
     * stream is opened and the access screen is shown before the IOException.
     */
    public static OutputStream openOutputStreamWithAppend(Context context, File parentPath, String fileName, boolean isAppend) throws IOException {
        OutputStream os = null;
        if (hasSdCardAccess(context)) {
            File file = new File(parentPath, fileName);
            os = DocumentFileUtils.getOutputStream(context, file, isAppend);
        } else {
            startAccessActivity(context);
            throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
        }
        return os;
    }

    public static boolean isUnderSdCard(Context context, String path) {
        boolean retVal = false;

        // Writing the result into sdCardPath refreshes the same cache that getSdCardPath fills.
        sdCardPath = getSdCardPath(context);
        if (!TextUtils.isEmpty(sdCardPath))
            retVal = isPathUnder(sdCardPath, path);

        return retVal;
    }

    // Derives the secondary storage root from the app's external files directories
    private static String findSdCardPath(Context context) {
        // For dirs "/storage/emulated/0/Android/data/pkg/files" and
        // "/storage/ABCD-1234/Android/data/pkg/files", the first root equals primary storage and
        // is skipped, so "/storage/ABCD-1234" is returned; an empty string means no second root
        // was found.
        String ret = "";
        String pkgName = context.getPackageName();
        String primaryStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        try {
            Method method = Context.class.getMethod("getExternalFilesDirs", String.class);
            File[] dirs = (File[]) method.invoke(context, (String) null);
            if (dirs != null && dirs.length > 0) {
                String appDataPart = "/Android/data/" + pkgName;
                for (int i = 0; i < dirs.length; i++) {
                    if (dirs[i] != null) {
                        String path = dirs[i].getAbsolutePath();
                        if (!TextUtils.isEmpty(path)) {
                            int idx = path.indexOf(appDataPart);
                            // idx > 0 needs a non-empty root before the app data part, so a path
                            // starting with it is skipped.
                            if (idx > 0) {
                                String rootPath = path.substring(0, idx);
                                if (!rootPath.equals(primaryStorage)) {
                                    return rootPath;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return ret;
    }

    private static boolean isPathUnder(String parentPath, String path) {
        boolean retVal;
        File parentFile = new File(parentPath);
        File file = new File(path);
        try {
            // A plain string prefix match is tried first; the canonical comparison also covers
            // paths that reach the SD root through symbolic links.
            if (path.startsWith(parentPath) || file.getCanonicalPath().startsWith(parentFile.getCanonicalPath())) {
                retVal = true;
            } else {
                retVal = false;
            }
        } catch (Exception e) {
            Logger.logException(e);
            try {
                // If resolving canonical paths throws, absolute paths are compared instead, and
                // any further failure counts as not under.
                retVal = file.getAbsolutePath().startsWith(parentFile.getAbsolutePath());
            } catch (Exception ee) {
                Logger.logException(ee);
                retVal = false;
            }
        }
        return retVal;
    }
}
