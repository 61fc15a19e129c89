package lib.browser.core.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.Formatter;

import java.io.File;
import java.util.Date;

import lib.browser.core.model.FileEntry;

/**
 * Fills a FileEntry's details and gives the file type codes the browsers pick icons by: the high
 * nibble is the group (16 image, 48 audio, 64 movie, 80 and 128 archive, 96 document), 32 swf,
 * 33 pdf, 35 apk, 36 html, 113 ".001", 0 anything else.
 */
public class FileInfoLoader {

    public static void load(Context context, FileEntry entry) {
        File f = entry.file;
        Date date = new Date(f.lastModified());
        entry.info = DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
        if (entry.kind == 1) {
            entry.sizeText = Formatter.formatFileSize(context, f.length());
            entry.typeCode = typeCodeOf(f.getName());
        }
        entry.loaded = true;
    }

    private static int typeCodeOf(String fileName) {
        String ext = getExtension(fileName).toLowerCase();
        if (ext.matches("jpe?g|png|gif|bmp|webp")) return 16;
        if (ext.equals("swf")) return 32;
        if (ext.equals("pdf")) return 33;
        if (ext.equals("apk")) return 35;
        if (ext.matches("html?|xhtml")) return 36;
        if (ext.matches("mp3|wav|ogg|m4a|aac|flac|wma|mid")) return 48;
        if (ext.matches("mp4|avi|mkv|3gp|wmv|mov|flv|webm")) return 64;
        if (ext.matches("zip|rar|7z|alz|egg|jar")) return 80;
        if (ext.matches("tar|gz|tgz|bz2|xz")) return 128;
        if (ext.matches("txt|log|csv|xml|json|ini|rtf|doc|docx|xls|xlsx|ppt|pptx|hwp")) return 96;
        if (ext.equals("001")) return 113;
        return 0;
    }

    /**
     * The text after the last "." of the last path segment, without the dot; "" when there is none.
     */
    public static String getExtension(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The name itself when dir holds no such file, else "name (n).ext" with the first free n.
     */
    public static String getUniqueFileName(String name, File dir) {
        if (!new File(dir, name).exists())
            return name;
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            String candidate = base + " (" + i + ")" + ext;
            if (!new File(dir, candidate).exists())
                return candidate;
        }
    }
}
