/*
 * Robolectric tests of picking pictures in GalleryActivity, opened from MainActivity's image
 * button. Each test registers PNG files in the shadow MediaStore, opens the gallery with the
 * intent that MainActivity started, and drives the grid by building tile views and clicking items.
 * The tests check the folder list, the tap-order numbering, sorting, the delay, and the result
 * that MainActivity receives. Background work is drained with runTasks after each step that loads
 * data.
 */
package com.selsalia.web.animatedgifmakerfree;

import static com.selsalia.web.animatedgifmakerfree.TestSupport.answer;
import static com.selsalia.web.animatedgifmakerfree.TestSupport.idle;
import static com.selsalia.web.animatedgifmakerfree.TestSupport.pick;
import static com.selsalia.web.animatedgifmakerfree.TestSupport.png;
import static com.selsalia.web.animatedgifmakerfree.TestSupport.runTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    private MainActivity mMain;
    private GalleryActivity mGallery;
    private Intent mGalleryIntent;
    private GridView mGrid;

    @Before
    public void setUp() {
        mMain = TestSupport.startMain();
        // A non-null stub lets every thumbnail load; one test swaps in null for a while to make a
        // thumbnail fail.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
    }

    /**
     * Writes a width x 10 PNG and inserts a MediaStore row with its path, title and modified date.
     * The file is returned so a test can delete it or compare its URI later.
     */
    private File image(String folder, String name, int width, long date) throws Exception {
        File file = png(folder, name, width, 10, 0x336699);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, date);
        mMain.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    private void openGallery() {
        mMain.findViewById(R.id.main_tv_image).performClick();
        // The gallery is built from the very intent MainActivity started, so whatever extras
        // MainActivity puts in reach it.
        mGalleryIntent = shadowOf(mMain).getNextStartedActivityForResult().intent;
        mGallery = Robolectric.buildActivity(GalleryActivity.class, mGalleryIntent).setup().get();
        runTasks();
        mGrid = mGallery.findViewById(R.id.gallery_gv_thumb);
    }

    /**
     * Builds a fresh view for the tile and reads one TextView; null text becomes "" so empty
     * labels compare cleanly.
     */
    private String tile(int position, int id) {
        CharSequence text = ((TextView) mGrid.getAdapter().getView(position, null, mGrid).findViewById(id)).getText();
        return text == null ? "" : text.toString();
    }

    /**
     * Joins each tile's order label with a trailing comma, so "2,3,1," means tile 0 shows 2, and
     * an unnumbered tile leaves an empty slot as in ",2,1,".
     */
    private String numbers() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < mGrid.getAdapter().getCount(); i++) {
            text.append(tile(i, R.id.gallery_tv_num)).append(',');
        }
        return text.toString();
    }

    private void tap(int position) {
        mGrid.performItemClick(null, position, position);
        runTasks();
    }

    @Test
    public void picturesAreNumberedSortedAndAddedInTapOrder() throws Exception {
        // Three pictures share DCIM/Camera, one is in a subfolder and one is elsewhere. The folder
        // grid lists each directory separately, giving Camera, sub and Shots, three tiles in all.
        File b = image("DCIM/Camera", "b.png", 20, 3);
        File a = image("DCIM/Camera", "a.png", 30, 1);
        File c = image("DCIM/Camera", "c.png", 40, 2);
        image("DCIM/Camera/sub", "d.png", 50, 4);
        image("Pictures/Shots", "e.png", 60, 5);

        openGallery();
        assertEquals(3, mGrid.getAdapter().getCount());
        assertEquals("Camera", tile(0, R.id.gallery_tv_dir_name));
        assertEquals("sub", tile(1, R.id.gallery_tv_dir_name));
        assertEquals("Shots", tile(2, R.id.gallery_tv_dir_name));
        assertFalse(mGallery.findViewById(R.id.gallery_tv_add).isEnabled());

        tap(0);
        TextView title = mGallery.findViewById(R.id.gallery_tv_directory);
        assertEquals("Camera", title.getText().toString());
        assertEquals(3, mGrid.getAdapter().getCount());
        // Tapping tiles 2, 0 and 1 numbers them 1, 2 and 3 in tap order. Tapping tile 0 again
        // drops it and moves tile 1 from 3 to 2.
        tap(2);
        tap(0);
        tap(1);
        assertEquals("2,3,1,", numbers());
        tap(0);
        assertEquals(",2,1,", numbers());
        mGallery.findViewById(R.id.gallery_tv_all).performClick();
        assertEquals("1,2,3,", numbers());

        mGallery.findViewById(R.id.gallery_tv_sort).performClick();
        // Choosing the fourth sort entry saves sort value 3 and clears all numbering.
        pick(3);
        runTasks();
        assertEquals(3, UserData.loadSort(mGallery));
        assertEquals(",,,", numbers());
        assertEquals(Long.valueOf(1), mGrid.getAdapter().getItem(0));
        assertEquals(Long.valueOf(2), mGrid.getAdapter().getItem(2));
        tap(2);
        tap(1);
        tap(0);
        // Deleting c's file after selecting it means the added frames hold only a and b.
        c.delete();

        mGallery.findViewById(R.id.gallery_tv_delay).performClick();
        // Typing 30 shows "300 ms", so the delay is entered in units of 10 ms.
        answer("30");
        assertEquals("300 ms", ((TextView) mGallery.findViewById(R.id.gallery_tv_delay)).getText().toString());
        mGallery.findViewById(R.id.gallery_tv_add).performClick();
        assertTrue(mGallery.isFinishing());
        // Robolectric does not pass a finished activity's result back by itself, so the test hands
        // it to MainActivity and idles to let it run.
        shadowOf(mMain).receiveResult(mGalleryIntent, shadowOf(mGallery).getResultCode(), shadowOf(mGallery).getResultIntent());
        idle();

        // Only a and b arrive, in that order, with their own widths and the 30 delay;
        // MainActivity's default-delay label also changes to 300 ms.
        assertEquals(2, mMain.getCount());
        assertEquals(Uri.fromFile(a), mMain.getPath(0));
        assertEquals(Uri.fromFile(b), mMain.getPath(1));
        assertEquals(30, mMain.getWidth(0));
        assertEquals(20, mMain.getWidth(1));
        assertEquals(30, mMain.getDelay(1));
        assertEquals("300 ms", ((TextView) mMain.findViewById(R.id.main_tv_delay_default)).getText().toString());
    }

    @Test
    public void selectAllSkipsAPictureWhoseThumbnailFailed() throws Exception {
        for (String name : new String[]{"a.png", "b.png", "c.png"}) {
            image("DCIM/Camera", name, 20, 1);
        }
        openGallery();
        tap(0);
        // Clearing the cache and nulling the stub makes tile 1 fail to load its thumbnail when
        // tile() builds its view.
        mGallery.cacheClear();
        ShadowMediaStore.setStubBitmapForThumbnails(null);
        assertEquals("", tile(1, R.id.gallery_tv_num));
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        mGallery.findViewById(R.id.gallery_tv_all).performClick();
        // Select all numbers only the tiles that loaded, giving "1,,2,".
        assertEquals("1,,2,", numbers());
    }

    @Test
    public void backStepsOutOfAFolderThenCancels() throws Exception {
        image("DCIM/Camera", "a.png", 30, 1);
        image("Pictures/Shots", "e.png", 60, 5);
        openGallery();
        tap(1);
        assertEquals(1, mGrid.getAdapter().getCount());
        // The first back leaves the folder and shows the folder list titled "Folders" without
        // finishing.
        mGallery.onBackPressed();
        runTasks();
        assertEquals(2, mGrid.getAdapter().getCount());
        assertEquals("Folders", ((TextView) mGallery.findViewById(R.id.gallery_tv_directory)).getText().toString());
        assertFalse(mGallery.isFinishing());

        mGallery.onBackPressed();
        // The second back finishes with RESULT_CANCELED and the error extra set to true.
        assertTrue(mGallery.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mGallery).getResultCode());
        assertTrue(shadowOf(mGallery).getResultIntent().getBooleanExtra("error", false));
    }

    @Test
    public void noImagesOrNoStorageGiveTheirOwnResult() {
        openGallery();
        assertTrue(mGallery.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mGallery).getResultCode());
        // With no images the gallery closes at once. The default of true in the lookup proves the
        // error extra is explicitly false.
        assertFalse(shadowOf(mGallery).getResultIntent().getBooleanExtra("error", true));

        // With storage removed, MainActivity shows a toast and starts no gallery.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        mMain.findViewById(R.id.main_tv_image).performClick();
        assertEquals("Can not read the storage.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mMain).getNextStartedActivityForResult());
    }
}
