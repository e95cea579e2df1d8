package com.selsalia.web.animatedgifmakerfree;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Drives the app as a user does: AsyncTasks queued and run on demand, dialogs answered, frames written. */
final class TestSupport {
    private static final List<Runnable> TASKS = new ArrayList<>();

    private TestSupport() {
    }

    /**
     * Starts MainActivity on a host with mounted storage, granted storage permission and a MediaStore.
     * AsyncTasks wait in a queue until runTasks, so a test can act while one is pending.
     */
    static MainActivity startMain() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(TestMediaProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TASKS.clear();
        ShadowPausedAsyncTask.overrideExecutor(TASKS::add);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void runTasks() {
        idle();
        while (!TASKS.isEmpty()) {
            TASKS.remove(0).run();
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text into the latest dialog's edit field and presses OK. */
    static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** A PNG of vertical stripes, one per colour, in a folder of external storage. */
    static File png(String folder, String name, int width, int height, int... colors) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, colors[x * colors.length / width]);
            }
        }
        File file = new File(dir, name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Adds frames through the image button, as the gallery returns them. */
    static void addFrames(MainActivity activity, File... files) {
        activity.findViewById(R.id.main_tv_image).performClick();
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getPath();
        }
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("filePath", paths));
        idle();
    }
}
