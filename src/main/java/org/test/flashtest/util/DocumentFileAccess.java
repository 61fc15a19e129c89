package org.test.flashtest.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Android 4.4 writes to a removable volume through the media provider, which may write where the
 * app's own file calls may not: a file's row in the provider's files table is opened for writing.
 */
public class DocumentFileAccess {
    private final ContentResolver contentResolver;
    private final File file;

    public DocumentFileAccess(ContentResolver contentResolver, File file) {
        this.contentResolver = contentResolver;
        this.file = file;
    }

    public OutputStream openOutputStream() throws IOException {
        return openOutputStream(file);
    }

    /**
     * Copies the file to target through the provider, then deletes the file's row, which deletes
     * the file.
     */
    public boolean renameTo(File target) throws IOException {
        InputStream in = new FileInputStream(file);
        OutputStream out = openOutputStream(target);
        try {
            byte[] buf = new byte[65536];
            int len;
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
        } finally {
            in.close();
            out.close();
        }
        return contentResolver.delete(filesUri(), MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}) > 0;
    }

    private OutputStream openOutputStream(File target) throws IOException {
        // A stale row for the path would make the insert fail, so it is dropped first.
        contentResolver.delete(filesUri(), MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        Uri uri = contentResolver.insert(filesUri(), values);
        if (uri == null)
            throw new IOException("No media row for " + target.getAbsolutePath());
        return contentResolver.openOutputStream(uri);
    }

    private static Uri filesUri() {
        return MediaStore.Files.getContentUri("external");
    }
}
