/*
 * Converts a Uri to a path, routing document URIs and all others to separate ContentUriHelper
 * lookups.
 */
package org.test.flashtest.util.lollipop.uri;

import android.net.Uri;

public class UriPathResolver {

	public static String resolvePath(Uri uri) {
		if (isDocumentUri(uri)) {
			return ContentUriHelper.getPathFromDocumentUri(uri);
		}

		// Any Uri that the document check rejects falls through to here.
		return ContentUriHelper.getPathFromContentUri(uri);
	}

	private static boolean isDocumentUri(Uri uri) {
		return ContentUriHelper.isDocumentUri(uri);
	}

}
