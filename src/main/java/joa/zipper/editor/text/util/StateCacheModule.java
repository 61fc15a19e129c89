/*
 * Maps each of three cache kinds to a fixed file name in the app's cache directory and opens
 * object streams on those files. Callers write through openOutFile and read back through
 * openInFile, and they own and must close the returned stream.
 */
package joa.zipper.editor.text.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class StateCacheModule {

    /**
     * Each constant has its own file name, so the text, undo and redo caches never overwrite one
     * another.
     */
    public enum CacheFile {
        TextCache("text_cache"),
        UndoBuffer("undo_buffer_cache"),
        RedoBuffer("redo_buffer_cache");

        private final String fileName;

        CacheFile(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }


    public static ObjectInputStream openInFile(Context context, CacheFile cacheFile) throws IOException {
        // Throws FileNotFoundException when this cache file has not been written yet.
        FileInputStream fis = new FileInputStream(new File(context.getCacheDir(), cacheFile.getFileName()));
        try {
            return new ObjectInputStream(fis);
        } catch (IOException e) {
            // An empty or cut file fails on the stream header; the file is closed before rethrowing.
            fis.close();
            throw e;
        }
    }

    public static ObjectOutputStream openOutFile(Context context, CacheFile cacheFile) throws IOException {
        // FileOutputStream truncates any existing file, and the ObjectOutputStream constructor
        // writes the stream header at once.
        return new ObjectOutputStream(new FileOutputStream(new File(context.getCacheDir(), cacheFile.getFileName())));
    }

}
