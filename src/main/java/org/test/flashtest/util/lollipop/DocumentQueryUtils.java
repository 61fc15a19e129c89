/*
 * Finds a child document by exact display name with one query over a document's children, then
 * wraps the match as a DocumentFile. queryChild finds the row and builds its uri, and
 * findDocumentFile turns that uri into a TreeDocumentFile through its non-public constructor. The
 * reflective DocumentsContract helpers return null or an empty string on failure instead of
 * throwing.
 */
package org.test.flashtest.util.lollipop;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import joa.zipper.editor.util.Logger;

class DocumentQueryUtils {
    /**
     * findDocumentFile reads only the uri field.
     */
    static class DocumentEntry{
        Uri uri;
        public DocumentEntry(String displayName, long lastModified, String mimeType, long size, Uri uri) {
            this.uri = uri;
        }
    }

    /**
     * Lists the children of documentUri's own document id with a display-name selection. The Java
     * equals check then keeps the first exact, case-sensitive match, since a provider may not
     * apply the selection. Returns null when nothing matches or the query fails, and the cursor is
     * closed in every case.
     */
    public static DocumentEntry queryChild(final Context context,final Uri documentUri, final String displayName) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri childrenUri = buildChildDocumentsUri(documentUri,getDocumentId(documentUri));
        DocumentEntry target = null;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_LAST_MODIFIED, DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE}, DocumentsContract.Document.COLUMN_DISPLAY_NAME + "=?", new String[]{displayName}, null);
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));

                if (displayName.equals(name)) {
                    String documentId = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
                    long lastModified = cursor.getLong(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED));
                    String mimeType = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE));
                    long size = cursor.getLong(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE));
                    // The child uri is built on documentUri, so it stays under the same tree
                    // grant.
                    Uri uri = buildDocumentUri(documentUri,documentId);
                    target = new DocumentEntry(name, lastModified, mimeType, size, uri);
                    break;
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            closeQuietly(cursor);
        }

        return target;
    }

    /**
     * RuntimeExceptions from close are rethrown; other exceptions are only logged.
     */
    private static void closeQuietly(Cursor cursor){
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Returns null when no child matches; otherwise builds the TreeDocumentFile with a null
     * parent. Reflection failures propagate as the declared exceptions, which getDocumentFile
     * catches to fall back to DocumentFile.findFile.
     */
    public static DocumentFile findDocumentFile(Context context, Uri documentUri, String displayName ) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        DocumentEntry entry = queryChild(context, documentUri, displayName);
        if(entry == null)
            return null;
        Uri uri = entry.uri;
        Class<?> c = Class.forName("androidx.documentfile.provider.TreeDocumentFile");
        Constructor constructor = c.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
        constructor.setAccessible(true);
        DocumentFile nextDocument = (DocumentFile) constructor.newInstance(null, context, uri);
        return nextDocument;
    }


    /**
     * Reflective buildDocumentUriUsingTree that logs failures and gives null.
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
     * Reflective getDocumentId that logs failures and gives an empty string.
     */
    public static String getDocumentId(Uri uri) {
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
     * Reflective buildChildDocumentsUriUsingTree that gives null on failure. The query in
     * queryChild then throws, which is logged and ends in a null result.
     */
    public static Uri buildChildDocumentsUri(Uri uri,String documentId){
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
}
