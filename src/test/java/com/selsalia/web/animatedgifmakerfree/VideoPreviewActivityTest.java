/*
 * Checks VideoPreviewActivity on its own. It is launched with a video path whose duration is
 * registered on the metadata retriever shadow. It must prefill the range fields and the resize
 * label, and return the entered range and resize width in its result. Bad input must raise a toast
 * while the screen stays open, and Back must end it with a cancelled result.
 */
package com.selsalia.web.animatedgifmakerfree;

import static com.selsalia.web.animatedgifmakerfree.TestSupport.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoPreviewActivityTest {

    private VideoPreviewActivity open() {
        // The duration is 4500 ms and the end field is expected to read 5, which checks how a
        // duration that is not a whole second is shown.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/clip.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "4500");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPreviewActivity.class)
                .putExtra("videoPath", "/sdcard/clip.mp4");
        return Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get();
    }

    @Test
    public void returnsTheEnteredRangeAndResize() {
        VideoPreviewActivity activity = open();
        EditText start = activity.findViewById(R.id.video_preview_et_start);
        EditText end = activity.findViewById(R.id.video_preview_et_end);
        TextView resize = activity.findViewById(R.id.video_preview_tv_resize);
        assertEquals("0", start.getText().toString());
        assertEquals("5", end.getText().toString());
        assertEquals("Off", resize.getText().toString());

        start.setText("1");
        end.setText("3");
        resize.performClick();
        // Item 3 of the resize list is expected to set the label to 320; the item index counts
        // from 0.
        pick(3);
        assertEquals("320", resize.getText().toString());
        activity.findViewById(R.id.video_preview_tv_ok).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The range comes back as long extras in the seconds typed, and the width as an int extra.
        // The -1 defaults make a missing extra fail the assertion.
        assertEquals(1L, result.getLongExtra("videoStart", -1));
        assertEquals(3L, result.getLongExtra("videoEnd", -1));
        assertEquals(320, result.getIntExtra("videoResize", -1));
    }

    @Test
    public void rejectsAnEndBeforeTheStartOrAnEmptyFieldAndBackCancels() {
        VideoPreviewActivity activity = open();
        ((EditText) activity.findViewById(R.id.video_preview_et_start)).setText("3");
        ((EditText) activity.findViewById(R.id.video_preview_et_end)).setText("2");
        activity.findViewById(R.id.video_preview_tv_ok).performClick();
        // An end before the start is refused, and the activity must not finish, so the fields can
        // still be corrected.
        assertEquals("Value is invalid.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The message is the same both times, so the reset makes the next assertion prove that a
        // second toast was shown.
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.video_preview_et_start)).setText("");
        activity.findViewById(R.id.video_preview_tv_ok).performClick();
        assertEquals("Value is invalid.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Back finishes the screen, and the result code must read cancelled.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
