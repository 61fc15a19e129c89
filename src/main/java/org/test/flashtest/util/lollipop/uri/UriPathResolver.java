package org.test.flashtest.util.lollipop.uri;

import android.net.Uri;

public class UriPathResolver {

	public static String resolvePath(Uri selectedImageUri) {
		// Document URIs are checked first; any other URI goes to the content lookup.
		if (isDocumentUri(selectedImageUri)) {
			return ContentUriHelper.getPathFromDocumentUri(selectedImageUri);
		}

		return ContentUriHelper.getPathFromContentUri(selectedImageUri);
	}

	private static boolean isDocumentUri(Uri uri) {
		return ContentUriHelper.isDocumentUri(uri);
	}

}
