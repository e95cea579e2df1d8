/*
 * Robolectric tests of making an animated GIF from MainActivity's frame list and of the
 * WebViewActivity preview that follows. Frames come from generated PNGs; make() presses play,
 * answers the resize and palette menus, runs the background task and returns the file named by
 * FileNameCount. The nested Gif class reads that file back with javax.imageio so the tests can
 * check screen size, frame count, per-frame delay and disposal, the loop count and the colours
 * used. Further tests cover refused or cancelled runs and the preview page, its figures and saving
 * the GIF to Pictures/gif.
 */
package com.selsalia.web.animatedgifmakerfree;

import static com.selsalia.web.animatedgifmakerfree.TestSupport.addFrames;
import static com.selsalia.web.animatedgifmakerfree.TestSupport.answer;
import static com.selsalia.web.animatedgifmakerfree.TestSupport.idle;
import static com.selsalia.web.animatedgifmakerfree.TestSupport.pick;
import static com.selsalia.web.animatedgifmakerfree.TestSupport.png;
import static com.selsalia.web.animatedgifmakerfree.TestSupport.runTasks;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

@RunWith(RobolectricTestRunner.class)
public class GifMakeTest {
    /**
     * Plain 24-bit RGB values, compared against getRGB results with the alpha byte masked off.
     */
    private static final int RED = 0xFF0000;
    private static final int GREEN = 0x00FF00;
    private static final int BLUE = 0x0000FF;

    private MainActivity mActivity;

    @Before
    public void setUp() {
        mActivity = TestSupport.startMain();
    }

    /** Play, then the resize and palette menus, then the task. */
    private File make(int resizeItem, int paletteItem) {
        mActivity.findViewById(R.id.main_ib_play).performClick();
        pick(resizeItem);
        pick(paletteItem);
        runTasks();
        return new File(mActivity.getFilesDir(), FileNameCount.getCount() + ".gif");
    }

    /** Clears the frame list and confirms it. */
    private void clear() {
        mActivity.findViewById(R.id.main_ib_clear).performClick();
        // button1 is the dialog's positive button, which confirms the clear.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
    }

    /** A GIF read back with javax.imageio: its frames and each frame's metadata. */
    private static final class Gif {
        final List<BufferedImage> frames = new ArrayList<>();
        final List<IIOMetadataNode> metadata = new ArrayList<>();
        int width;
        int height;

        /**
         * Reads the logical screen size from the stream metadata, then each frame's pixels and its
         * native metadata tree.
         */
        Gif(File file) throws Exception {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(ImageIO.createImageInputStream(file));
            IIOMetadataNode screen = child((IIOMetadataNode) reader.getStreamMetadata()
                    .getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            width = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
            height = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
            for (int i = 0; i < reader.getNumImages(true); i++) {
                frames.add(reader.read(i));
                metadata.add((IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0"));
            }
        }

        /**
         * Returns one attribute of a frame's GraphicControlExtension, such as delayTime in
         * hundredths of a second or disposalMethod.
         */
        String control(int frame, String attribute) {
            return child(metadata.get(frame), "GraphicControlExtension").getAttribute(attribute);
        }

        int loop() {
            IIOMetadataNode app = child(child(metadata.get(0), "ApplicationExtensions"), "ApplicationExtension");
            assertEquals("NETSCAPE", app.getAttribute("applicationID"));
            byte[] data = (byte[]) app.getUserObject();
            // The NETSCAPE extension data holds a sub-block id in byte 0, then the loop count
            // little-endian in bytes 1 and 2; bytes {1, 3, 0} give 3.
            return (data[1] & 0xFF) | (data[2] & 0xFF) << 8;
        }

        Set<Integer> colors(int frame) {
            Set<Integer> colors = new HashSet<>();
            BufferedImage image = frames.get(frame);
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    // The alpha byte is dropped so colours compare as plain RGB.
                    colors.add(image.getRGB(x, y) & 0xFFFFFF);
                }
            }
            return colors;
        }

        static IIOMetadataNode child(IIOMetadataNode node, String name) {
            for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeName().equals(name)) {
                    return (IIOMetadataNode) n;
                }
            }
            // A missing node fails the test instead of returning null.
            throw new AssertionError("no " + name);
        }
    }

    @Test
    public void makeWritesTheFramesSizeDelaysAndLoopAndOpensThePreview() throws Exception {
        // Sets the default delay to 25 and the loop count to 3, then frame 2 gets its own delay of
        // 50 through a long click.
        mActivity.findViewById(R.id.main_tv_delay_default).performClick();
        answer("25");
        mActivity.findViewById(R.id.main_tv_loop).performClick();
        answer("3");
        addFrames(mActivity, png("DCIM", "a.png", 400, 200, RED, GREEN, BLUE, RED),
                png("DCIM", "b.png", 400, 200, BLUE, GREEN));
        ListView list = mActivity.findViewById(R.id.main_lv_image_data);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        answer("50");

        // Resize entry 1 shrinks the 400x200 frames to 160x80, and the progress dialog reaches 2,
        // one step per frame.
        File file = make(1, 0);
        assertEquals(2, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        Gif gif = new Gif(file);
        assertEquals(160, gif.width);
        assertEquals(80, gif.height);
        assertEquals(2, gif.frames.size());
        assertEquals("25", gif.control(0, "delayTime"));
        assertEquals("50", gif.control(1, "delayTime"));
        assertEquals(3, gif.loop());
        // Pixels in different colour areas keep their exact colours after scaling and palette
        // mapping.
        assertEquals(RED, gif.frames.get(0).getRGB(5, 40) & 0xFFFFFF);
        assertEquals(GREEN, gif.frames.get(0).getRGB(60, 40) & 0xFFFFFF);
        assertEquals(BLUE, gif.frames.get(1).getRGB(5, 40) & 0xFFFFFF);

        Intent preview = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(WebViewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(160, preview.getIntExtra("width", 0));
        assertEquals(80, preview.getIntExtra("height", 0));
        assertEquals(2, preview.getIntExtra("frameSize", 0));
        // The animated time 75 is the sum of the frame delays 25 and 50, in hundredths of a
        // second.
        assertEquals(75, preview.getIntExtra("animatedTime", 0));
        assertEquals(file.length(), preview.getIntExtra("fileSize", 0));

        clear();
        addFrames(mActivity, png("DCIM", "c.png", 1000, 334, RED, GREEN), png("DCIM", "d.png", 1000, 334, BLUE));
        // With resize entry 4 the 1000x334 frames come out 479 wide; reading pixel (478, 159)
        // proves the frame is at least 479x160.
        gif = new Gif(make(4, 0));
        assertEquals(479, gif.width);
        assertEquals(GREEN, gif.frames.get(0).getRGB(478, 159) & 0xFFFFFF);
    }

    @Test
    public void oneFrameAMissingFrameOrACancelMakesNoGif() throws Exception {
        File a = png("DCIM", "a.png", 40, 20, RED, GREEN);
        addFrames(mActivity, a);
        mActivity.findViewById(R.id.main_ib_play).performClick();
        // A single frame is refused with a toast before any menu or progress dialog opens.
        assertEquals("Please register 2 or more files.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        addFrames(mActivity, png("DCIM", "b.png", 40, 20, BLUE));
        a.delete();
        File file = make(0, 0);
        // A frame whose file was deleted stops the run with a toast naming its URI, writes no GIF
        // and enables play again.
        assertEquals("File not found.\nfile://" + a.getPath(), ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
        assertTrue(mActivity.findViewById(R.id.main_ib_play).isEnabled());

        addFrames(mActivity, png("DCIM", "a.png", 40, 20, RED, GREEN));
        mActivity.findViewById(R.id.main_ib_play).performClick();
        pick(0);
        pick(0);
        // Cancelling the progress dialog ends the task with "Canceled.", leaves no file and opens
        // no preview.
        ShadowDialog.getLatestDialog().cancel();
        runTasks();
        assertEquals("Canceled.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(mActivity.getFilesDir(), FileNameCount.getCount() + ".gif").exists());
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
    }

    @Test
    public void paletteChoicesLimitTheColours() throws Exception {
        int[] eight = {0x000000, 0xFFFFFF, RED, GREEN, BLUE, 0xFFFF00, 0x00FFFF, 0xFF00FF};
        int[] many = new int[300];
        for (int i = 0; i < many.length; i++) {
            // Builds 300 distinct colours with red and green stepping by 8 and blue fixed at 0x40.
            // full keeps the first 256 and almost the first 255.
            many[i] = (i % 32) * 8 << 16 | (i / 32) * 8 << 8 | 0x40;
        }
        int[] full = Arrays.copyOf(many, 256);
        int[] almost = Arrays.copyOf(many, 255);
        addFrames(mActivity, png("DCIM", "a.png", 300, 16, eight), png("DCIM", "b.png", 300, 16, many),
                png("DCIM", "c.png", 300, 16, full), png("DCIM", "d.png", 300, 16, almost));

        // Palette entry 6 leaves at most four colours in every frame.
        Gif four = new Gif(make(0, 6));
        assertEquals(4, four.frames.size());
        for (int i = 0; i < 4; i++) {
            assertTrue(four.colors(i).size() <= 4);
        }

        // Palette entry 0 keeps small colour sets exact: 8, 256 and 255 colours survive unchanged,
        // while the 300-colour frame is cut to between 129 and 256.
        Gif all = new Gif(make(0, 0));
        assertEquals(new TreeSet<>(Arrays.asList(0, 0xFFFFFF, RED, GREEN, BLUE, 0xFFFF00, 0x00FFFF, 0xFF00FF)),
                new TreeSet<>(all.colors(0)));
        assertTrue(all.colors(1).size() > 128 && all.colors(1).size() <= 256);
        assertEquals(256, all.colors(2).size());
        assertTrue(all.colors(2).containsAll(all.colors(3)) && all.colors(3).size() == 255);
        assertTrue(all.colors(3).contains(almost[254]));

        // Every colour under palette entry 8 has equal red, green and blue, so the frame is
        // greyscale.
        for (int color : new Gif(make(0, 8)).colors(0)) {
            assertTrue((color & 0xFF) == (color >> 16) && (color & 0xFF) == (color >> 8 & 0xFF));
        }

        clear();
        addFrames(mActivity, png("DCIM", "c.png", 20, 40, eight), png("DCIM", "d.png", 40, 20, RED, BLUE));
        // Palette entry 7 with a portrait first frame opens the vertical page. The screen takes
        // the first frame's 20x40, and the 40x20 frame is scaled to 20x10 to fit that width.
        Gif differ = new Gif(make(0, 7));
        Intent intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        WebView web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get().findViewById(R.id.web_view_wv_preview);
        assertEquals("file:///android_asset/vertical" + FileNameCount.getCount() + ".html", shadowOf(web).getLastLoadedUrl());
        assertEquals(20, differ.width);
        assertEquals(40, differ.height);
        assertEquals(20, differ.frames.get(1).getWidth());
        assertEquals(10, differ.frames.get(1).getHeight());
        // Both frames use restore-to-background disposal, so a smaller frame does not leave the
        // previous one showing around it.
        assertEquals("restoreToBackgroundColor", differ.control(0, "disposalMethod"));
        assertEquals("restoreToBackgroundColor", differ.control(1, "disposalMethod"));
        assertTrue(differ.colors(0).size() <= 2);
        assertArrayEquals(new Object[]{BLUE, RED}, new TreeSet<>(differ.colors(1)).toArray());
    }

    /**
     * Makes a two-frame 40x20 GIF with the defaults and builds the preview activity from the
     * intent that MainActivity started.
     */
    private WebViewActivity preview() throws Exception {
        addFrames(mActivity, png("DCIM", "a.png", 40, 20, RED), png("DCIM", "b.png", 40, 20, BLUE));
        make(0, 0);
        Intent intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void previewLoadsThePageOfTheGifAndShowsItsFigures() throws Exception {
        WebViewActivity activity = preview();
        int n = FileNameCount.getCount();
        WebView web = activity.findViewById(R.id.web_view_wv_preview);
        // A landscape GIF loads the bundled horizon page numbered like the GIF, and that page
        // refers to the GIF in the files directory.
        assertEquals("file:///android_asset/horizon" + n + ".html", shadowOf(web).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("horizon" + n + ".html")) {
            assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("/files/" + n + ".gif"));
        }
        assertEquals("40 x 20", ((TextView) activity.findViewById(R.id.web_view_tv_resolution)).getText().toString());
        assertEquals("2 frame", ((TextView) activity.findViewById(R.id.web_view_tv_frame_size)).getText().toString());
        // Two frames at the default 1000 ms delay give 2.00 seconds.
        assertEquals("2.00 sec", ((TextView) activity.findViewById(R.id.web_view_tv_animated_time)).getText().toString());
        long size = new File(activity.getFilesDir(), n + ".gif").length();
        // File size is shown in units of 1000 bytes with two truncated decimals; 1234 bytes read
        // "1.23 KB".
        assertEquals(String.format("%d.%02d KB", size / 1000, size % 1000 / 10),
                ((TextView) activity.findViewById(R.id.web_view_tv_file_size)).getText().toString());
        activity.findViewById(R.id.web_view_ib_reload).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void saveCopiesTheGifAndRegistersItEveryOtherTimeAfterTheAd() throws Exception {
        // With the ad count at 1 the save control starts visible.
        ADCount.setCount(1);
        WebViewActivity activity = preview();
        byte[] made = Files.readAllBytes(new File(activity.getFilesDir(), FileNameCount.getCount() + ".gif").toPath());
        TextView save = activity.findViewById(R.id.web_view_tv_ad);
        assertEquals(View.VISIBLE, save.getVisibility());
        // A plain file named gif where the target folder should be makes the save fail, and the ad
        // count stays 1.
        File blocked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gif");
        assertTrue(blocked.createNewFile());
        save.performClick();
        assertEquals("Failed to create a file.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ADCount.getCount());
        blocked.delete();
        save.performClick();
        // After a successful save the toast text is the saved path, used here to find and compare
        // the copy.
        String path = ShadowToast.getTextOfLatestToast();
        File saved = new File(path);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gif"),
                saved.getParentFile());
        // The saved name is 14 digits plus .gif, the bytes match the made GIF, and MediaStore
        // holds a row for it with type image/gif.
        assertTrue(saved.getName().matches("\\d{14}\\.gif"));
        assertArrayEquals(made, Files.readAllBytes(saved.toPath()));
        try (Cursor row = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"mime_type"}, "_data = ?", new String[]{path}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("image/gif", row.getString(0));
        }
        // A successful save drops the ad count to 0 and stores it through UserData.
        assertEquals(0, ADCount.getCount());
        assertEquals(0, UserData.loadAD(activity));

        ShadowToast.reset();
        activity = preview();
        save = activity.findViewById(R.id.web_view_tv_ad);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        assertTrue(new File(ShadowToast.getTextOfLatestToast()).exists());
        // With the count at 0 a save still works, but then hides the control and sets the count
        // back to 1.
        assertEquals(View.INVISIBLE, save.getVisibility());
        assertEquals(1, ADCount.getCount());
    }
}
