/*
 * Drives the storage-access grant activity with Robolectric's shadows. A click on OK starts a
 * request with code 43. Results are fed back with receiveResult, and the main looper is idled so
 * the activity's handling runs. The tests then inspect the next started request, the latest toast,
 * the stored tree preference and whether the activity is finishing.
 */
package org.test.flashtest.util.lollipop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import lib.base.app.prefs.PreferenceUtil;
import zipper.editor.R;

/**
 * The grant screen: OK asks the system for access; the first cancel from the system asks again
 * with the document-tree picker, a second cancel asks no more.
 */
@RunWith(RobolectricTestRunner.class)
public class LollipopFileActivityTest {

    /**
     * Builds the activity through setup and clicks OK, which queues the first request for a
     * result; each test reads that request from the shadow.
     */
    private static LollipopFileActivity tapOk() {
        LollipopFileActivity activity = Robolectric.buildActivity(LollipopFileActivity.class).setup().get();
        activity.findViewById(R.id.okBtn).performClick();
        return activity;
    }

    @Test
    public void cancelFromTheSystemRetriesOnceWithTheTreePicker() {
        LollipopFileActivity activity = tapOk();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult first = shadow.getNextStartedActivityForResult();
        // The retry below uses the same request code 43, so one result handler serves both
        // requests.
        assertEquals(43, first.requestCode);

        shadow.receiveResult(first.intent, Activity.RESULT_CANCELED, null);
        // Idling runs the work the result handler posted to the main thread, such as the retry and
        // its toast.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult retry = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, retry.intent.getAction());
        assertEquals(43, retry.requestCode);
        // The retry comes with a toast asking the user to grant write access.
        assertEquals(activity.getString(R.string.lollipop_please_write_access_grant), ShadowToast.getTextOfLatestToast());

        shadow.receiveResult(retry.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // After the second cancel no request is queued, and the activity stays open rather than
        // finishing.
        assertNull(shadow.getNextStartedActivityForResult());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aTreeThatStoresNoGrantIsNotToldGranted() {
        LollipopFileActivity activity = tapOk();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // A folder of the card; no documents provider answers here, so the probe stores nothing.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3AMusic");
        // RESULT_OK with the tree URI as the data, as the picker would return it.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree));
        shadowOf(Looper.getMainLooper()).idle();
        // The activity finishes even though nothing was stored: the preference stays empty and no
        // toast appears.
        assertTrue(activity.isFinishing());
        assertEquals("", PreferenceUtil.getString(activity, "doc_tree_uri", ""));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
