package org.test.flashtest.util.lollipop.uri;

import android.net.Uri;

import java.util.List;

/**
 * Paths of the uris the grant screen gets back. For a documents-provider uri the "path" is the
 * document id, which names the volume first: "primary:Download", "1234-ABCD:".
 */
public class ContentUriHelper {

    /**
     * A documents-provider uri: ".../document/<id>", ".../tree/<id>" or
     * ".../tree/<id>/document/<id>".
     */
    public static boolean isDocumentUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() >= 2 && ("document".equals(segments.get(0)) || "tree".equals(segments.get(0)));
    }

    /**
     * The id of the last document the uri names (segments come decoded, so ':' stays).
     */
    public static String getPathFromDocumentUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.get(segments.size() - 1);
    }

    public static String getPathFromContentUri(Uri uri) {
        return uri.getPath();
    }
}
