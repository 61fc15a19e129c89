/*
 * Maps plain java.io.File paths onto Storage Access Framework documents under one tree uri kept in
 * preferences, so that files on a volume the app cannot write directly can still be created,
 * renamed, deleted and written. Each public operation tries ordinary file I/O first and turns to a
 * DocumentFile from getDocumentFile only when that fails. getDocumentFile turns the tree uri into
 * an absolute volume path and strips that path from the file's canonical path. It then reaches the
 * document either by appending the relative path to the tree document id or by walking the tree
 * one segment at a time. The static treeUri, pathCache, documentCache and the two probe flags are
 * shared by every caller, and this class only ever adds to the caches.
 */
package org.test.flashtest.util.lollipop;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import joa.zipper.editor.util.Logger;
import lib.base.app.prefs.PreferenceUtil;
import lib.base.app.util.NumberUtils;

public class DocumentFileUtils {
    public static final String logTag = "DocumentFileUtils";
    /**
     * Cached tree uri string. canWriteViaSaf and getDocumentFile load it from the "doc_tree_uri"
     * preference only while it is empty; once set, this class does not read the preference again.
     */
    public static String treeUri = "";

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Check if a file is writable. Detects write issues on external SD card.
     *
     * @param file The file
     * @return true if the file is writable.
     */
    public static boolean isWritable(File file) {
        // Recorded so that a file created by the append-mode probe below can be deleted again.
        boolean isExisting = file.exists();
        FileOutputStream output;
        try {
            // Append mode creates a missing file but leaves an existing file's contents alone. If
            // the open fails, the file counts as not writable.
            output = new FileOutputStream(file, true);
        } catch (FileNotFoundException e) {
            return false;
        }
        try {
            output.close();
        } catch (IOException e) {
            // do nothing.
        }

        // A file that opened but is reported read-only still counts as not writable.
        boolean result = file.canWrite();

        // Ensure that file is not created during this process.
        if (!isExisting) {
            // noinspection ResultOfMethodCallIgnored
            file.delete();
        }

        return result;
    }

    /**
     * Returns the first external files root that is a string prefix of the canonical path. Returns
     * null if no root matches or the path cannot be made canonical.
     */
    public static String getStorageRootFor(Context context, File path) {
        String[] extFilesRoots = getExternalFilesRoots(context);
        try {
            for (int i = 0; i < extFilesRoots.length; i++) {
                if (path.getCanonicalPath().startsWith(extFilesRoots[i])) {
                    return extFilesRoots[i];
                }
            }
        } catch (IOException e) {
            // ignore
        }

        return null;
    }

    public static boolean canCreateFileInDir(Context context, File dir) {
        // A missing path or a plain file gives false without any probe.
        if (!dir.exists() || !dir.isDirectory())
            return false;
        int num = 0;
        File file;
        // Picks the first unused probe name. For example, if ZipperDummyfile1 exists,
        // ZipperDummyfile2 is used. isWritable creates that file and removes it again, and the SAF
        // check is tried for the same probe file.
        do {
            num++;
            String dummyname = "ZipperDummyfile" + num;
            file = new File(dir, dummyname);
        } while (file.exists());
        if (isWritable(file))
            return true;

        if (canWriteViaSaf(context, file))
            return true;
        else
            return false;
    }

    /**
     * Maps a tree uri string to its volume path before the tree's folder is appended, filled by
     * getVolumePathForUri. A cached null or empty value counts as a miss and is resolved again.
     */
    public static HashMap<String, String> pathCache = new HashMap<>();
    /**
     * Keyed by the joined segment string built in getDocumentFile. This class only ever adds
     * entries; an entry is used only while its document still has the segment's name.
     */
    public static HashMap<String, DocumentFile> documentCache = new HashMap<>();
    /**
     * Set once getDocumentFile has compared a directly built document with a walked one, or after
     * the direct build threw; the probe is not repeated after that.
     */
    public static boolean uriComparisonDone = false;
    /**
     * True only when that comparison found equal uris. It lets getDocumentFile and canWriteViaSaf
     * build document uris directly instead of walking the tree.
     */
    public static boolean treeDocumentSupported = false;

    /**
     * Check if you have permission to write directly via SAF(Storage Access Frame) in a directory.
     *
     * @param context The context
     * @param dir     The target dir
     * @return true if you can create a file in the directory.
     */
    public static boolean canWriteViaSaf(Context context, File dir) {
        String uri = DocumentFileUtils.treeUri;
        // Without a stored tree grant there is no SAF access at all.
        if (TextUtils.isEmpty(uri)) {
            uri = PreferenceUtil.getString(context, "doc_tree_uri", "");
            DocumentFileUtils.treeUri = uri;
        }
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        Uri treeUri = Uri.parse(uri);
        // Only one tree uri is held, so the search below runs at most once.
        Uri[] allTreeUris = new Uri[]{treeUri};

        String path = null;
        String relativePath = null;
        Uri rootUri = null;

        try {
            String canonicalPath = dir.getCanonicalPath();
            //Find the most specific root path
            for (int i = 0; path == null && i < allTreeUris.length; i++) {
                // p is the tree's folder path, for example "/storage/1234-ABCD/Music". The tree is
                // chosen when the directory lies under it.
                String p = getVolumePathForUri(context, allTreeUris[i]);
                if (p != null && canonicalPath.startsWith(p)) {
                    rootUri = allTreeUris[i];
                    path = p;
                }
            }

            // If the tree folder is not a prefix, the single tree uri is still used and the root
            // becomes the matching external files root. With no match at all, the directory is
            // reported unwritable.
            if (path == null) {
                rootUri = allTreeUris[0];
                path = getStorageRootFor(context, dir);
            }
            if (path == null)
                return false;
            // Drops the root and the separator after it. For example, root "/storage/1234-ABCD"
            // with "/storage/1234-ABCD/Download/x" gives "Download/x".
            relativePath = canonicalPath.substring(path.length() + 1);

            DocumentFile tree = DocumentFile.fromTreeUri(context, rootUri);

            // The tree as a whole must exist and be writable before any per-document check.
            if (tree == null || !tree.canWrite())
                return false;

            // Also requires the tree's display name to appear inside the root path.
            if (!path.contains(tree.getName()))
                return false;

            try {
                // Once direct building is validated, the id is the tree id plus the relative path,
                // for example "1234-ABCD:" plus "Download/x". Write permission is then checked on
                // that exact uri; otherwise the tree-level check above decides.
                if (treeDocumentSupported) {
                    String parentDocumentId = documentId(tree.getUri());
                    parentDocumentId += relativePath;
                    Uri newUri = buildDocumentUri(tree.getUri(), parentDocumentId);

                    //The TreeDocumentFile constructor is not public, so it is reached via reflection.
                    Class<?> c = Class.forName("androidx.documentfile.provider.TreeDocumentFile");
                    Constructor constructor = c.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
                    constructor.setAccessible(true);
                    DocumentFile document = (DocumentFile) constructor.newInstance(null, context, newUri);
                    int flags = context.checkCallingOrSelfUriPermission(document.getUri(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    if (flags != PackageManager.PERMISSION_GRANTED)
                        return false;
                }

            } catch (Exception e) {
                // A reflection failure is only logged, and true is still returned on the strength
                // of the tree check.
                Logger.logException(e);
            }

            return true;
        } catch (IOException e) {
            // A path that cannot be made canonical counts as not writable.
            return false;
        }

    }

    /**
     * Resolve the storage root path of a tree uri by matching the display names of its documents
     * against the external file roots.
     *
     * @param context The context
     * @param uri     The tree uri
     */
    private static String resolveVolumePathFromUri(Context context, Uri uri) {
        // Non-primary volume ids, for example "1234-ABCD" in "1234-ABCD:Music", take the query
        // below. The query returns display names from the external storage provider. The first
        // external files root that contains one of those names is the result; for example, name
        // "1234-ABCD" matches "/storage/1234-ABCD". Other providers, the primary volume and every
        // failure give null.
        String resolvedPath = null;
        try {
            //Cursor gives the available display names so the matching root can be identified
            ContentResolver contentResolver = context.getContentResolver();
            String rootId = treeDocumentId(uri);
            Uri docUri = buildDocumentUri(uri, rootId);
            Uri query = buildChildDocumentsUri(uri, treeDocumentId(uri));


            if ("com.android.externalstorage.documents".equals(docUri.getAuthority())) {
                String[] extFilesRoot = getExternalFilesRoots(context);
                if (extFilesRoot != null && extFilesRoot.length > 0) {
                    String docId = documentId(docUri);
                    // The volume id is the part of the document id before ':'.
                    if (!"primary".equals(docId.split(":")[0])) {
                        Cursor cursor = null;
                        try {
                            cursor = contentResolver.query(docUri, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);
                            while (cursor.moveToNext()) {
                                String path = cursor.getString(0);
                                Logger.log(logTag, path);
                                if (TextUtils.isEmpty(path))
                                    continue;

                                for (String dir : extFilesRoot) {
                                    // This is a substring test, not equality.
                                    if (dir.contains(path)) {
                                        resolvedPath = dir;
                                        break;
                                    }
                                }
                                // Stops reading rows once a root has been found.
                                if (NumberUtils.isNotEmpty(resolvedPath))
                                    break;
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        } finally {
                            if (cursor != null) {
                                try {
                                    cursor.close();
                                } catch (Exception e) {
                                    Logger.logException(e);
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            Logger.logException(e);
        }
        return resolvedPath;
    }

    /**
     * Cuts each app-specific external files dir at "/Android/data"; for example,
     * "/storage/1234-ABCD/Android/data/pkg/files" gives "/storage/1234-ABCD". Null entries and
     * dirs without that segment are skipped. A reflection failure yields an empty array, so
     * callers looping over it find no root.
     */
    private static String[] getExternalFilesRoots(Context context) {
        List<String> filesRoots = new ArrayList<>();
        try {
            //getExternalFilesDirs is invoked via reflection.
            Method getExternalFilesDirs = Context.class.getMethod("getExternalFilesDirs", String.class);
            Object result = getExternalFilesDirs.invoke(context, new Object[]{null});

            File[] externalFilesDirs = (File[]) result;
            for (File dir : externalFilesDirs) {
                if (dir != null && !dir.equals(context.getExternalFilesDir("external"))) {
                    int end = dir.getAbsolutePath().lastIndexOf("/Android/data");
                    if (end < 0) {
                        Log.w(logTag, "Unexpected external file dir: " + dir.getAbsolutePath());
                    } else {
                        String rootPath = dir.getAbsolutePath().substring(0, end);
                        try {
                            // The canonical form matches the canonical paths that
                            // getStorageRootFor compares against. If canonicalising fails, the
                            // absolute form is kept.
                            rootPath = new File(rootPath).getCanonicalPath();
                        } catch (IOException e) {
                            // ignore
                        }
                        filesRoots.add(rootPath);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
            return new String[0];
        }

        return filesRoots.toArray(new String[0]);
    }

    /**
     * Absolute path of the tree's folder: the volume path plus the part after ':' in the tree
     * document id. For example id "1234-ABCD:Music/" on volume "/storage/1234-ABCD" gives
     * "/storage/1234-ABCD/Music". A null uri or an unresolvable volume gives null, so the callers
     * fall back to the external files root.
     */
    private static String getVolumePathForUri(Context context, Uri uri) {
        if (uri == null)
            return null;
        // Both resolvers may give null, which is cached but, being empty, triggers a new
        // resolution on the next call.
        String path = pathCache.get(uri.toString());
        if (TextUtils.isEmpty(path)) {
            // The StorageManager lookup by volume id is tried first, the display-name match
            // second.
            path = getVolumePath(context, getVolumeId(uri));
            if (TextUtils.isEmpty(path))
                path = resolveVolumePathFromUri(context, uri);
            pathCache.put(uri.toString(), path);
        }
        if (path == null) {
            return null;
        }

        // Trailing separators are trimmed on both parts so the join adds exactly one;
        // "/storage/X/" and "Music/" become "/storage/X/Music". A bare "/" from getRelativePath
        // trims to an empty string.
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        String relativePath = getRelativePath(uri);
        if (NumberUtils.isNotEmpty(relativePath) && relativePath.endsWith(File.separator)) {
            relativePath = relativePath.substring(0, relativePath.length() - 1);
        }
        if (NumberUtils.isNotEmpty(relativePath)) {
            if (relativePath.startsWith(File.separator))
                path = path + relativePath;
            else
                path = path + File.separator + relativePath;
        }

        return path;
    }

    private static String getVolumeId(Uri uri) {
        // Returns the part of the tree document id before the first ':', for example "1234-ABCD"
        // for "1234-ABCD:Music". split yields at least one element, so an id without ':' is
        // returned whole and an empty id gives "".
        String rootId = treeDocumentId(uri);
        String[] split = rootId.split(":");
        if (split.length > 0) {
            rootId = split[0];
            return rootId;
        }

        return null;
    }

    private static String getRelativePath(Uri uri) {
        // Returns the part after ':', for example "Music". It returns "/" when that part is
        // missing, including for a root id like "1234-ABCD:", whose trailing empty part split
        // drops.
        String rootId = treeDocumentId(uri);
        String[] split = rootId.split(":");
        if (split.length >= 2 && split[1] != null) {
            return split[1];
        }
        return File.separator;
    }


    public static boolean renameFile(Context context, File parent, String from, String to) {
        File src = new File(parent, from);
        File dst = new File(parent, to);

        //First try the normal rename.
        if (src.renameTo(dst)) {
            return true;
        }

        // An existing target is never overwritten.
        if (dst.exists()) {
            //The new filename already exists
            return false;
        }

        if (isLollipopOrLater() && src.getParent().equals(dst.getParent())) {
            if (from.equals(to)) {
                return true;//nothing to do
            }

            // For a change of case only, such as "a.txt" to "A.txt", the document's rename result
            // is ignored. True is returned once the document was found.
            if (from.equalsIgnoreCase(to)) {
                DocumentFile df = getDocumentFile(context, src, false, false, FileOperation.RENAME);
                if (df != null) {
                    df.renameTo(dst.getName());
                    return true;
                }
            } else {
                // Here success depends on the provider's rename result.
                DocumentFile df = getDocumentFile(context, src, false, false, FileOperation.RENAME);
                if (df != null && df.renameTo(dst.getName())) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean deleteFile(Context context, File file) {

        //First try the normal deletion.
        if (file.delete())
            return true;

        // SAF deletion is used only after File.delete fails. Before Lollipop the result is whether
        // the file is gone, so an already missing file counts as deleted.
        if (isLollipopOrLater()) {
            DocumentFile doc = getDocumentFile(context, file, false, false, FileOperation.DELETE);
            if (doc == null)
                return false;

            return doc.delete();
        }

        return !file.exists();
    }

    /**
     * Get a DocumentFile corresponding to the given file.
     * <p>
     * If the file is not existing and op is a create operation, it is created.
     *
     * @param context The context.
     * @param file    The file.
     * @param isDir   flag indicating if the file should be a dir.
     * @param create  flag to create dirs or not when file is not existing,
     * @param op      the operation the document is needed for.
     * @return The DocumentFile.
     */
    public static DocumentFile getDocumentFile(Context context, final File file, boolean isDir, boolean create, FileOperation op) {
        // Same lazy preference load as in canWriteViaSaf.
        String treeUri = DocumentFileUtils.treeUri;
        if (TextUtils.isEmpty(treeUri)) {
            treeUri = PreferenceUtil.getString(context, "doc_tree_uri", "");
            DocumentFileUtils.treeUri = treeUri;
        }
        if (TextUtils.isEmpty(treeUri)) {
            return null;
        }
        Uri uri = Uri.parse(treeUri);
        Uri[] allTreeUris = new Uri[]{uri};

        DocumentFile tree = null;

        String path = null;
        String relativePath = null;
        Uri rootUri = null;
        try {
            String canonicalPath = file.getCanonicalPath();
            //Find the most specific root path
            for (int i = 0; path == null && i < allTreeUris.length; i++) {
                String p = getVolumePathForUri(context, allTreeUris[i]);
                if (p != null && canonicalPath.startsWith(p)) {
                    rootUri = allTreeUris[i];
                    path = p;
                }
            }

            // Same fallback as in canWriteViaSaf: the single tree uri is paired with the matching
            // external files root.
            if (path == null) {
                rootUri = allTreeUris[0];
                path = getStorageRootFor(context, file);
            }
            if (path == null)
                return null;

            // Drops the root and the separator after it. For example root "/storage/1234-ABCD"
            // with "/storage/1234-ABCD/Music/a.mp3" gives "Music/a.mp3". The root itself gives ""
            // and is the tree document.
            relativePath = canonicalPath.length() > path.length() ? canonicalPath.substring(path.length() + 1) : "";

            tree = DocumentFile.fromTreeUri(context, rootUri);
            // A missing tree, or the root folder itself, ends here without creating anything.
            if (tree == null || relativePath.isEmpty())
                return tree;
        } catch (IOException e) {
            return null;
        }

        //Build the document directly via TreeDocumentFile; it is only trusted once it has been
        //verified against the document found by walking the tree.
        DocumentFile nextDocument;
        // Direct building runs on every call once validated, and otherwise only as a first-call
        // probe. If searchNextDocumentUsingTree throws, for example because it could not create
        // the document, direct building is switched off for good and the walk below is used.
        if (treeDocumentSupported || !uriComparisonDone) {
            try {
                if (treeDocumentSupported) {
                    return searchNextDocumentUsingTree(context, file, isDir, create, tree, path, relativePath, op);
                }
                nextDocument = findChildDocument(context, tree, relativePath);
            } catch (Exception e) {
                Logger.logException(e);

                treeDocumentSupported = false;
                uriComparisonDone = true;
                nextDocument = null;
            }
        } else {
            nextDocument = null;
        }

        //Walk the tree segment by segment, caching the documents found.
        try {
            // Splits on '/'. For "Music/a.mp3" the cache keys are ":Music" then ":Music:a.mp3",
            // since File.pathSeparator is ":" on Android.
            String[] parts = relativePath.split("\\/");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                sb.append(File.pathSeparator + parts[i]);
                String cacheKey = sb.toString();
                DocumentFile childDocument = documentCache.get(cacheKey);
                // A document deleted or renamed since it was cached has no name or another one,
                // so it is looked up again.
                if (childDocument == null || !parts[i].equals(childDocument.getName())) {
                    try {
                        // Each segment is looked up by display name among the children of the
                        // current document with one provider query. If that throws,
                        // DocumentFile.findFile is used instead.
                        childDocument = DocumentQueryUtils.findDocumentFile(context, tree.getUri(), parts[i]);
                    } catch (Exception e1) {
                        Logger.logException(e1);
                        childDocument = tree.findFile(parts[i]);
                    }
                    if (childDocument != null)
                        documentCache.put(cacheKey, childDocument);
                }

                // Only create operations make missing documents. Intermediate folders need create
                // set, otherwise null is returned, and the last segment becomes a folder or a file
                // according to isDir. For other operations a missing segment leaves tree null.
                if (childDocument == null && (op == FileOperation.CREATE_FILE || op == FileOperation.CREATE_FOLDER)) {
                    if (i < parts.length - 1) {
                        if (!create)
                            return null;
                        childDocument = tree.createDirectory(parts[i]);
                    } else {
                        if (isDir)
                            childDocument = tree.createDirectory(parts[i]);
                        else
                            childDocument = tree.createFile("*/*", parts[i]);
                    }
                }
                tree = childDocument;
            }
        } catch (NullPointerException e1) {
            Logger.logException(e1);
        } catch (SecurityException e1) {
            Logger.logException(e1);
        }

        // The walked document's uri is compared as a string with the directly built one. Equality
        // enables direct building for later calls; either way the probe is not repeated.
        if (!uriComparisonDone && tree != null) {
            Logger.log(logTag, tree.getUri().toString());

            Logger.log(logTag, nextDocument.getUri().toString());

            boolean isEqual = false;
            if (tree != null && nextDocument != null) {
                isEqual = tree.getUri().toString().equals(nextDocument.getUri().toString());
                Logger.log(logTag, "isEqual=" + isEqual);
            }
            if (!isEqual)
                Log.e(logTag, "isEqual=" + isEqual);
            uriComparisonDone = true;
            if (isEqual)
                treeDocumentSupported = true;
        }
        return tree;
    }

    /**
     * Reached only once direct building has been validated. With create set, each prefix of the
     * path is checked in turn, and a missing folder is made under the last folder found. The
     * target is created in its parent when its document or its plain file is missing. A null
     * result for a create operation throws, which getDocumentFile treats as the end of direct
     * building.
     */
    private static DocumentFile searchNextDocumentUsingTree(Context context, File file, boolean isDir, boolean create, DocumentFile tree, String path, String relativePath, FileOperation operation)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        DocumentFile nextDocument;
        if (operation == FileOperation.CREATE_FILE || operation == FileOperation.CREATE_FOLDER) {
            if (create) {
                StringBuilder sb1 = new StringBuilder();
                String[] parts = relativePath.split("\\/");
                DocumentFile current = tree;
                for (int i = 0; i < parts.length - 1; i++) {
                    if (i > 0)
                        sb1.append(File.separator);
                    sb1.append(parts[i]);

                    // Each prefix, such as "A" and then "A/B", is built from the tree root, while
                    // creation happens in current.
                    DocumentFile parentNext = findChildDocument(context, tree, sb1.toString());
                    if (!parentNext.exists())
                        current = current.createDirectory(parts[i]);
                    else
                        current = parentNext;
                    // Stops when a folder could not be made.
                    if (current == null)
                        break;
                }
            }
            // The parent is the document for everything before the last '/', so "A/B/c.txt" gives
            // "A/B". A top-level name gives the tree root.
            int lastSeparator = relativePath.lastIndexOf(File.separator);
            DocumentFile currentParent = (lastSeparator > 0) ? findChildDocument(context, tree, relativePath.substring(0, lastSeparator)) : tree;

            nextDocument = findChildDocument(context, tree, relativePath);
            final String fullPath = path + File.separator + relativePath;
            File nextDocumentFile = new File(fullPath);

            // A directly built document object is produced whether or not the document exists, so
            // existence is judged from the plain file path. An existing file is returned as it is.
            if (nextDocument == null || !nextDocumentFile.exists()) {

                if (isDir)
                    nextDocument = currentParent.createDirectory(file.getName());
                else
                    nextDocument = currentParent.createFile("*/*", file.getName());
            }

            if (nextDocument == null) {
                throw new RuntimeException("nextDocument is null");
            }
        } else {
            // Delete and rename only build the document; nothing checks that it exists.
            nextDocument = findChildDocument(context, tree, relativePath);
        }

        return nextDocument;
    }

    /**
     * Builds a document without any provider query by appending relativePath to the parent's
     * document id. For example, "1234-ABCD:" and "Music/a.mp3" give "1234-ABCD:Music/a.mp3". The
     * result is right only if the provider forms child ids this way, which getDocumentFile checks
     * once against a walked document.
     */
    private static DocumentFile findChildDocument(Context context, DocumentFile parent, String relativePath) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        String parentDocumentId = documentId(parent.getUri());
        parentDocumentId += relativePath;
        Uri newUri = buildDocumentUri(parent.getUri(), parentDocumentId);

        DocumentFile nextDocument = null;
        //The TreeDocumentFile constructor is not public, so it is reached via reflection.
        Class<?> c = Class.forName("androidx.documentfile.provider.TreeDocumentFile");
        Constructor constructor = c.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
        constructor.setAccessible(true);
        nextDocument = (DocumentFile) constructor.newInstance(null, context, newUri);
        return nextDocument;
    }


    /**
     * Reflective DocumentsContract.getTreeDocumentId. Any failure, including a uri that is not a
     * tree uri, is logged and gives an empty string.
     */
    public static String treeDocumentId(Uri uri) {
        String rootId = "";
        try {
            Method m = Class.forName("android.provider.DocumentsContract").getMethod("getTreeDocumentId", Uri.class);
            m.setAccessible(true);
            Object result = m.invoke(null, uri);
            rootId = (String) result;
        } catch (Exception e) {
            Logger.logException(e);
            rootId = "";
        }

        return rootId;
    }

    /**
     * Reflective buildDocumentUriUsingTree. A failure is logged and gives null, so callers may
     * receive a null uri.
     */
    public static Uri buildDocumentUri(Uri treeUri, String documentId) {
        Uri docUri = null;
        try {
            Method m = Class.forName("android.provider.DocumentsContract").getMethod("buildDocumentUriUsingTree", Uri.class, String.class);
            m.setAccessible(true);
            Object result = m.invoke(null, treeUri, documentId);
            docUri = (Uri) result;
        } catch (Exception e) {
            Logger.logException(e);
        }

        return docUri;
    }

    /**
     * Reflective getDocumentId that gives an empty string on failure. findChildDocument would then
     * use the relative path alone as the id.
     */
    public static String documentId(Uri uri) {
        String docId = "";
        try {
            Method m = Class.forName("android.provider.DocumentsContract").getMethod("getDocumentId", Uri.class);
            m.setAccessible(true);
            Object result = m.invoke(null, uri);
            docId = (String) result;
        } catch (Exception e) {
            Logger.logException(e);
            docId = "";
        }

        return docId;
    }

    /**
     * Reflective buildChildDocumentsUriUsingTree that gives null on failure.
     */
    public static Uri buildChildDocumentsUri(Uri uri, String documentId) {
        Uri childrenUri = null;
        try {
            Method m = Class.forName("android.provider.DocumentsContract").getMethod("buildChildDocumentsUriUsingTree", Uri.class, String.class);
            m.setAccessible(true);
            Object result = m.invoke(null, uri, documentId);
            childrenUri = (Uri) result;
        } catch (Exception e) {
            Logger.logException(e);
        }

        return childrenUri;
    }

    /**
     * Scans StorageManager.getVolumeList through reflection. Id "primary" matches the primary
     * volume, and any other id matches a volume with an equal uuid. Returns that volume's path.
     * Returns null before Lollipop, when nothing matches, or on any reflection failure, which is
     * swallowed without logging.
     */
    public static String getVolumePath(Context context, String volumeId) {
        if (!isLollipopOrLater())
            return null;
        try {
            StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Class<?> storageVolume = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = storage.getClass().getMethod("getVolumeList");
            Method getUuid = storageVolume.getMethod("getUuid");
            Method getPath = storageVolume.getMethod("getPath");
            Method isPrimary = storageVolume.getMethod("isPrimary");

            Object result = getVolumeList.invoke(storage);
            int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object volume = Array.get(result, i);
                String uuid = (String) getUuid.invoke(volume);
                boolean primary = (Boolean) isPrimary.invoke(volume);
                if (primary && "primary".equals(volumeId))
                    return (String) getPath.invoke(volume);
                else if (uuid != null && uuid.equals(volumeId))
                    return (String) getPath.invoke(volume);
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * When not appending, isWritable probes by opening in append mode and removes the file if it
     * did not exist. When appending, canWrite is false for a missing file, so the SAF path is
     * taken. Before Lollipop an unwritable file gives null; later, a document that cannot be found
     * or created throws FileNotFoundException.
     */
    public static OutputStream getOutputStream(Context context, File file, boolean append) throws FileNotFoundException {
        OutputStream out = null;
        if (append ? file.canWrite() : isWritable(file)) {
            out = append ? new FileOutputStream(file, true) : new FileOutputStream(file);
        } else if (isLollipopOrLater()) {
            // With create set, missing parent folders may be made, and an existing document is
            // returned rather than recreated.
            DocumentFile targetDocument = getDocumentFile(context, file, false, true, FileOperation.CREATE_FILE);
            if (targetDocument == null)
                throw new FileNotFoundException(file.getPath());
            // "wa" appends; the one-argument call opens in the resolver's default "w" mode.
            out = append ? context.getContentResolver().openOutputStream(targetDocument.getUri(), "wa") : context.getContentResolver().openOutputStream(targetDocument.getUri());
        }
        return out;
    }

    /**
     * Only CREATE_FILE and CREATE_FOLDER let getDocumentFile and searchNextDocumentUsingTree
     * create missing documents.
     */
    public enum FileOperation {
        CREATE_FILE,
        CREATE_FOLDER,
        DELETE,
        RENAME
    }

}
