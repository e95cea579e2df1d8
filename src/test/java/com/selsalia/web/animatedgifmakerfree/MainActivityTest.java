/*
 * Robolectric tests of MainActivity: its startup defaults, the once-only display-size store, the
 * storage permission request, the license text, the delay and loop inputs with their rejections,
 * and the frame list's select, step, reverse, drag, remove and clear actions. Each test starts
 * from a fresh activity with storage mounted. Dialogs are answered through TestSupport helpers or
 * the shadow dialog's own buttons, and idle() lets posted work run before anything is checked.
 */
package com.selsalia.web.animatedgifmakerfree;

import static com.selsalia.web.animatedgifmakerfree.TestSupport.addFrames;
import static com.selsalia.web.animatedgifmakerfree.TestSupport.answer;
import static com.selsalia.web.animatedgifmakerfree.TestSupport.idle;
import static com.selsalia.web.animatedgifmakerfree.TestSupport.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String INVALID = "Value is invalid.";

    private MainActivity mActivity;

    @Before
    public void setUp() {
        // Storage is marked mounted so the activity's storage checks pass at start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        // Idling after each click lets posted UI work finish before the test reads the views.
        idle();
    }

    private File[] threeFrames() throws Exception {
        // Three frames of different sizes and colours, so widths and paths show which frame sits
        // where.
        return new File[]{png("DCIM", "a.png", 10, 20, 0xFF0000), png("DCIM", "b.png", 30, 40, 0x00FF00),
                png("DCIM", "c.png", 50, 60, 0x0000FF)};
    }

    @Test
    public void startBindsViewsStoresDisplaySizeOnceAndAsksForStorage() {
        // Fresh settings show 1000 ms and loop 0, and startup fills DisplaySize with a real size.
        assertEquals("1000 ms", text(R.id.main_tv_delay_default));
        assertEquals("0", text(R.id.main_tv_loop));
        assertEquals("Batch", text(R.id.main_tv_delay_batch));
        int width = DisplaySize.getWidth();
        assertTrue(width > 0 && DisplaySize.getInch() > 0);

        RuntimeEnvironment.setQualifiers("w200dp-h300dp");
        // After the screen qualifiers change and DisplaySize is zeroed, a new activity restores
        // the first width, so the stored size is loaded instead of measured again.
        DisplaySize.setSize(0, 0);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(width, DisplaySize.getWidth());

        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        // Storage write permission is requested with code 0. A grant keeps the activity open and a
        // denial shows a toast and finishes it.
        assertEquals(0, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        mActivity.onRequestPermissionsResult(0, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(mActivity.isFinishing());
        mActivity.onRequestPermissionsResult(0, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Please allow storage access permission.", ShadowToast.getTextOfLatestToast());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void licenseShowsTheAssetText() {
        click(R.id.main_ib_license);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The license dialog shows the bundled open-source notice, which names DragSortListView
        // and GIFLIB.
        assertTrue(message.startsWith("This app uses the following open source software.\nDragSortListView"));
        assertTrue(message.contains("GIFLIB"));
    }

    @Test
    public void delaysAndLoopAreSetAndBadInputIsRejected() throws Exception {
        click(R.id.main_tv_delay_batch);
        // Batch delay with no frames gives a toast instead of the form.
        assertEquals("File is not registered.", ShadowToast.getTextOfLatestToast());

        click(R.id.main_tv_delay_default);
        // A default of 25 shows as "250 ms". Empty, 0 and 70000 are refused and keep 250, and a
        // new activity reads the stored value.
        answer("25");
        assertEquals("250 ms", text(R.id.main_tv_delay_default));
        assertRejected(R.id.main_tv_delay_default, "", "0", "70000");
        assertEquals("250 ms", text(R.id.main_tv_delay_default));
        assertEquals("250 ms", ((TextView) Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.main_tv_delay_default)).getText().toString());

        addFrames(mActivity, threeFrames());
        // Added frames take the current default delay of 25.
        assertEquals(25, mActivity.getDelay(2));

        ListView list = mActivity.findViewById(R.id.main_lv_image_data);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        // Long-clicking a frame sets its own delay; empty text is refused and leaves 7.
        answer("7");
        assertEquals(7, mActivity.getDelay(1));
        ShadowToast.reset();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        answer("");
        assertEquals(INVALID, ShadowToast.getTextOfLatestToast());
        assertEquals(7, mActivity.getDelay(1));

        // Batch positions count from 1. Range 2 to 9 on three frames sets frames 2 and 3 to 40 and
        // leaves frame 1 at 25, so an end past the last frame is accepted.
        batch("2", "9", "40");
        assertEquals(25, mActivity.getDelay(0));
        assertEquals(40, mActivity.getDelay(1));
        assertEquals(40, mActivity.getDelay(2));
        // Refused cases: an empty delay, a delay of 65536, a start past the three frames, and a
        // start after the end. None of them changes any delay.
        for (String[] bad : new String[][]{{"1", "3", ""}, {"1", "3", "65536"}, {"4", "5", "9"}, {"3", "2", "9"}}) {
            ShadowToast.reset();
            batch(bad[0], bad[1], bad[2]);
            assertEquals(INVALID, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(25, mActivity.getDelay(0));
        assertEquals(40, mActivity.getDelay(2));

        click(R.id.main_tv_loop);
        answer("3");
        assertEquals("3", text(R.id.main_tv_loop));
        // The loop count rejects empty text and 65536, keeps 3, and a new activity reads the
        // stored 3.
        assertRejected(R.id.main_tv_loop, "", "65536");
        assertEquals("3", text(R.id.main_tv_loop));
        assertEquals("3", ((TextView) Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.main_tv_loop)).getText().toString());
    }

    /** Each value typed into the dialog that the view opens is refused with the toast. */
    private void assertRejected(int id, String... values) {
        for (String value : values) {
            ShadowToast.reset();
            click(id);
            answer(value);
            assertEquals(INVALID, ShadowToast.getTextOfLatestToast());
        }
    }

    private void batch(String start, String end, String delay) {
        click(R.id.main_tv_delay_batch);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fills the three fields of the form inside the batch dialog and presses its positive
        // button.
        View form = shadowOf(dialog).getView();
        ((EditText) form.findViewById(R.id.batch_form_et_start)).setText(start);
        ((EditText) form.findViewById(R.id.batch_form_et_end)).setText(end);
        ((EditText) form.findViewById(R.id.batch_form_et_delay)).setText(delay);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void frameListSelectsStepsReversesSwapsRemovesAndClears() throws Exception {
        File[] frames = threeFrames();
        addFrames(mActivity, frames);
        assertEquals(3, mActivity.getCount());
        // The position label shows 3, the last frame added.
        assertEquals("3", text(R.id.main_tv_position));
        assertEquals(30, mActivity.getWidth(1));

        DragSortListView list = mActivity.findViewById(R.id.main_lv_image_data);
        list.performItemClick(null, 0, 0);
        assertEquals("1", text(R.id.main_tv_position));
        // After frame 1 is picked, each tap on the preview steps forward and wraps, going 1, 2, 3
        // and back to 1.
        click(R.id.main_iv_preview);
        click(R.id.main_iv_preview);
        assertEquals("3", text(R.id.main_tv_position));
        click(R.id.main_iv_preview);
        assertEquals("1", text(R.id.main_tv_position));

        // Reverse flips the whole list, so c comes first and a last.
        click(R.id.main_ib_reverse);
        assertEquals(Uri.fromFile(frames[2]), mActivity.getPath(0));
        assertEquals(Uri.fromFile(frames[0]), mActivity.getPath(2));

        // Moving from 0 to 2 after the reverse gives a, b, c again, so the drop exchanges the two
        // end frames; the position label then reads 3.
        list.moveItem(0, 2);
        idle();
        assertEquals(Uri.fromFile(frames[0]), mActivity.getPath(0));
        assertEquals(Uri.fromFile(frames[1]), mActivity.getPath(1));
        assertEquals(Uri.fromFile(frames[2]), mActivity.getPath(2));
        assertEquals("3", text(R.id.main_tv_position));

        // Removing the last of three frames leaves two and moves the position label to 2.
        list.removeItem(2);
        idle();
        assertEquals(2, mActivity.getCount());
        assertEquals("2", text(R.id.main_tv_position));

        click(R.id.main_ib_clear);
        // The negative button keeps the list; the positive one empties it, clears the preview
        // image and leaves the clear button enabled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, mActivity.getCount());
        click(R.id.main_ib_clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, mActivity.getCount());
        assertNull(((ImageView) mActivity.findViewById(R.id.main_iv_preview)).getDrawable());
        assertTrue(mActivity.findViewById(R.id.main_ib_clear).isEnabled());
    }
}
