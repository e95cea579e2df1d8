/*
 * Runs the video path through MainActivity from start to end. A video Uri chosen in a fake system
 * picker leads MainActivity to start VideoPreviewActivity. The test hands the preview's result
 * back itself, and the queued split task then runs through TestSupport.runTasks. Video metadata
 * and frames come from ShadowMediaMetadataRetriever, keyed by file path, and the picked Uri leads
 * back to that path through a row inserted in TestMediaProvider's video table. Each test checks
 * either the frames that get listed or that a rejected video adds none.
 */
package com.selsalia.web.animatedgifmakerfree;

import static com.selsalia.web.animatedgifmakerfree.TestSupport.idle;
import static com.selsalia.web.animatedgifmakerfree.TestSupport.pick;
import static com.selsalia.web.animatedgifmakerfree.TestSupport.runTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class VideoSplitTaskTest {
    /**
     * Rebuilt before each test by startMain, which also clears the task queue, so frames and tasks
     * do not carry over between tests.
     */
    private MainActivity mMain;

    @Before
    public void setUp() {
        mMain = TestSupport.startMain();
    }

    /**
     * A single-colour frame means any one pixel tells the frames apart.
     */
    private static Bitmap frame(int color) {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private void installPicker() {
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "gallery";
        picker.activityInfo.name = "Picker";
        shadowOf(mMain.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK).setType("video/*"), picker);
    }

    /** Picks the video at path in the system picker; returns what MainActivity starts next. */
    private ShadowActivity.IntentForResult pickVideo(String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, path);
        // The insert returns the Uri with the new row id appended. A query on that Uri selects
        // just this row, so looking it up yields path from _data.
        Uri uri = mMain.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        mMain.findViewById(R.id.main_tv_video).performClick();
        // The picker's intent is taken here so that the value returned below is whatever
        // MainActivity starts after the pick, or null if it starts nothing.
        Intent picker = shadowOf(mMain).getNextStartedActivityForResult().intent;
        shadowOf(mMain).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        return shadowOf(mMain).getNextStartedActivityForResult();
    }

    /** Picks the video, enters the range in its preview and runs the split. */
    private void split(String path, String start, String end) {
        Intent previewIntent = pickVideo(path).intent;
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class, previewIntent).setup().get();
        ((EditText) preview.findViewById(R.id.video_preview_et_start)).setText(start);
        ((EditText) preview.findViewById(R.id.video_preview_et_end)).setText(end);
        preview.findViewById(R.id.video_preview_tv_ok).performClick();
        // Robolectric does not pass results between separately built activities, so the preview's
        // code and intent are delivered to MainActivity by hand.
        shadowOf(mMain).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        // Runs the queued split task and anything it posts to the main looper.
        runTasks();
    }

    @Test
    public void framesOfTheChosenRangeAreCutResizedAndListed() throws Exception {
        mMain.findViewById(R.id.main_tv_video).performClick();
        assertEquals("Gallery application not found.", ShadowToast.getTextOfLatestToast());

        installPicker();
        String path = "/sdcard/Movies/clip.mp4";
        // With 3000 ms and 6 frames, the end field is expected to read 3 and each listed frame's
        // delay to be 50.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "6");
        ShadowMediaMetadataRetriever.addFrame(path, 0, frame(Color.WHITE));
        Bitmap red = frame(Color.RED);
        // Frame times are in microseconds, so 1000000 is 1 s. Red sits at 1 s and 1.5 s and blue
        // at 2 s, inside the range 1 to 2 entered below.
        ShadowMediaMetadataRetriever.addFrame(path, 1000000, red);
        ShadowMediaMetadataRetriever.addFrame(path, 1500000, red);
        ShadowMediaMetadataRetriever.addFrame(path, 2000000, frame(Color.BLUE));

        Intent previewIntent = pickVideo(path).intent;
        assertEquals(VideoPreviewActivity.class.getName(), previewIntent.getComponent().getClassName());
        assertEquals(path, previewIntent.getStringExtra("videoPath"));
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class, previewIntent).setup().get();
        assertEquals("3", ((EditText) preview.findViewById(R.id.video_preview_et_end)).getText().toString());
        ((EditText) preview.findViewById(R.id.video_preview_et_start)).setText("1");
        ((EditText) preview.findViewById(R.id.video_preview_et_end)).setText("2");
        preview.findViewById(R.id.video_preview_tv_resize).performClick();
        // Item 1 of the resize list must scale the 320x240 frames to 160x120, which the width and
        // height checks confirm.
        pick(1);
        preview.findViewById(R.id.video_preview_tv_ok).performClick();
        shadowOf(mMain).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        runTasks();

        // The one-second range must yield exactly two frames: the first red, the second blue.
        assertEquals(2, mMain.getCount());
        for (int i = 0; i < 2; i++) {
            File file = new File(mMain.getPath(i).getPath());
            assertEquals(mMain.getFilesDir(), file.getParentFile());
            // The name is fourteen digits followed by a six-digit sequence number, 000001 for the
            // first frame.
            assertTrue(file.getName().matches("\\d{14}00000" + (i + 1)));
            BitmapFactory.Options options = new BitmapFactory.Options();
            try (InputStream in = new FileInputStream(file)) {
                // (80, 60) is the centre of a 160x120 frame. The loose colour bounds leave room
                // for JPEG compression.
                int pixel = BitmapFactory.decodeStream(in, null, options).getPixel(80, 60);
                assertTrue(i == 0 ? Color.red(pixel) > 200 && Color.blue(pixel) < 50
                        : Color.blue(pixel) > 200 && Color.red(pixel) < 50);
            }
            // outMimeType is filled in by the decode above, so the saved frame must be a JPEG.
            assertEquals("image/jpeg", options.outMimeType);
            assertEquals(160, mMain.getWidth(i));
            assertEquals(120, mMain.getHeight(i));
            assertEquals(50, mMain.getDelay(i));
        }
    }

    @Test
    public void aVideoThatCannotBeReadIsRejected() {
        installPicker();
        // No metadata is registered for this path, so the pick must start no preview and show the
        // error toast.
        assertNull(pickVideo("/sdcard/Movies/broken.mp4"));
        assertEquals("Can not get the video file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLongVideoIsCutLateInAndOneWithoutAFrameCountIsRejected() {
        installPicker();
        String path = "/sdcard/Movies/long.mp4";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2400000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "4800");
        ShadowMediaMetadataRetriever.addFrame(path, 0, frame(Color.WHITE));
        // 2200000000 microseconds is 2200 s, past int's maximum of 2147483647, so the L suffix is
        // required. The 2200 to 2201 cut therefore exercises frame times beyond the int range.
        ShadowMediaMetadataRetriever.addFrame(path, 2200000000L, frame(Color.RED));
        ShadowMediaMetadataRetriever.addFrame(path, 2200500000L, frame(Color.BLUE));
        split(path, "2200", "2201");
        assertEquals(2, mMain.getCount());

        String old = "/sdcard/Movies/old.mp4";
        // This clip has a duration but no frame count. The split must add nothing, keeping the two
        // frames from the long video, and show the error toast.
        ShadowMediaMetadataRetriever.addMetadata(old, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addFrame(old, 0, frame(Color.WHITE));
        split(old, "0", "3");
        assertEquals(2, mMain.getCount());
        assertEquals("Can not get the video file", ShadowToast.getTextOfLatestToast());
    }
}
