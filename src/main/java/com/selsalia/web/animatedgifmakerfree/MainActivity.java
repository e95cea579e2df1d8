/*
 * Keeps an ordered list of picture frames, each with a Uri, size and delay, and drives building an
 * animated image from them. Frames come from the in-app image gallery as file paths, which are
 * checked by decoding only their bounds and then added through addItems. A picked video is checked
 * for a duration, trimmed in a preview screen and handed to VideoSplitTask. The drag-sort list,
 * the large preview and the number label all read mList and the shared index mPosition, and edits
 * notify the adapter and redraw the preview. Play opens two chained dialogs, for a size cap and a
 * palette choice, then make works out the output size and starts GIFMakeAsyncTask, with controls
 * disabled while dialogs or other screens are open.
 */
package com.selsalia.web.animatedgifmakerfree;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;


/**
 * Implements Const so request ids, intent keys and the two-column message arrays are used without
 * qualification.
 */
public class MainActivity extends Activity implements Const {

    private Context mContext;
    private MainActivity mActivity;

    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult inspects grant
     * results only under this code.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;

    private final int REQUEST_PERMISSION = 1;



    /**
     * Scratch record refilled by addFileStatus on every add; addItems builds a new FileDataList
     * from it, so this one object is reused for every frame.
     */
    private FileDataList mFileData;

    /**
     * Frame order is list order. FileListAdapter reads this same list, so each change must be
     * followed by a notify call before the list redraws correctly.
     */
    private List<FileDataList> mList = new ArrayList<FileDataList>();

    private FileListAdapter mAdapter;

    /**
     * Full preview decode, recycled before a new one is decoded or the preview is cleared.
     */
    private Bitmap mBitmap;

    /**
     * Index of the selected frame, shared by row taps, preview taps, drop, remove and per-frame
     * delay edits; getPath(int) and the size getters fall back to 0 when it is past the end.
     */
    private int mPosition;

    /**
     * Set by make: true only when every frame's width and height equal the first frame's.
     */
    private boolean mSame;

    /**
     * Largest allowed output width or height in pixels, picked from RESIZE_LIST; make turns
     * RESIZE_OFF into 1000.
     */
    private int mResize;

    /**
     * Value picked from USE_PALETTE_SIZE_LIST and passed on to GIFMakeAsyncTask.
     */
    private int mUsePaletteSize;

    /**
     * Default delay given to frames added from the image gallery, loaded from UserData and shown
     * in m_TV_delayDefault.
     */
    private int mDelay;

    private int mDelayMode;

    /**
     * Loop count loaded from and saved to UserData, passed to the maker task.
     */
    private int mLoop;

    /**
     * Cache of license.txt; it stays empty until a read succeeds, so a failed read is tried again
     * on the next tap.
     */
    private String mLicenseText;

    private ImageView m_IV_preview;

    private TextView m_TV_number;

    private DragSortListView m_LV_items;

    private TextView m_TV_image;

    private TextView m_TV_video;

    private ImageButton m_IB_play;

    private ImageButton m_IB_reverse;

    private ImageButton m_IB_clear;

    private TextView m_TV_delayBatch;

    private TextView m_TV_delayDefault;

    private TextView m_TV_loop;

    private ImageButton m_IB_license;

    /**
     * Path of the picked video, set when the video gallery returns and read again when the trim
     * preview returns, so those two results must arrive in that order.
     */
    private String mVideoPath;

    /**
     * Video length in whole seconds, rounded up; zero or less rejects the video.
     */
    private long mVideoTime;


    /**
     * Runs when a row is flung off its remove handle, and keeps mPosition inside the shortened
     * list.
     */
    private DragSortListView.RemoveListener flingRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            // The entry is removed first, so getCount below already gives the new size.
            mPosition = which;
            mList.remove(mPosition);

            int count = getCount();
            // Example: three frames, remove index 2: count becomes 2, mPosition 2 is not below 2,
            // so it moves to 1, the new last frame. An emptied list clears the preview instead of
            // redrawing.
            if (count == 0) {
                mAdapter.notifyDataSetInvalidated();
                initImageView();
            } else if (count == 1) {
                mPosition = 0;
                refreshListView();
            } else {
                if (mPosition >= count) {
                    mPosition = count - 1;
                }
                refreshListView();
            }
        }
    };

    /**
     * Swaps the dragged row with the row it lands on, rather than shifting the rows between.
     * Example: A, B, C, D with a drop from 0 to 2 gives C, B, A, D.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from!=to) {
                // The dragged entry is read before its slot is overwritten; getItem returns
                // entries straight from mList.
                FileDataList item = (FileDataList)mAdapter.getItem(from);
                mList.set(from, (FileDataList) mAdapter.getItem(to));
                mList.set(to, item);
                // Selection and preview follow the dropped entry to its new place.
                mPosition = to;
                mAdapter.notifyDataSetChanged();
                setImageView(getPath(mPosition));
            }
        }
    };



    /**
     * Order matters: setView must run before setAdapter, which uses m_LV_items, and before
     * initImageView, which clears the preview views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = this;
        mActivity = this;
        mFileData = new FileDataList();
        mLicenseText = "";

        setView();
        setAdapter();

        // The screen is measured and stored only when loadDisplaySize returns false.
        if(!UserData.loadDisplaySize(mContext)) {
            setDisplay();
            UserData.saveDisplaySize(mContext);
        }

        ADCount.setCount(UserData.loadAD(this));

        initImageView();

        UserData.loadSort(mContext);

        // Keeps the screen on while this activity exists; onDestroy clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Runtime permission requests exist only from API 23 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Deletes the files left in the app's private files directory once the activity is
        // destroyed.
        fileClear();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Deletes only the top-level entries of getFilesDir; File.delete fails on a non-empty
     * directory, so such a directory stays.
     */
    private void fileClear() {
        File dir = getFilesDir();
        if (!dir.exists()) {
            return;
        }

        File[] files = dir.listFiles();
        // Each delete is tried on its own, so one failure does not stop the others.
        for (File file : files) {
            try {
                file.delete();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Asks for write storage only when it is not already granted; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults leaves denied false and returns; any denied entry shows the
        // storage toast and closes the activity.
        boolean denied = false;
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        denied = true;
                        break;
                    }
                }
                if (!denied) {
                    return;
                }
        }

        toast(TOAST_STORAGE_ERROR);
        finish();
    }

    /**
     * Stores pixel size and a rounded screen diagonal in inches. Example: 1080x1920 at 440 dpi on
     * both axes gives about 2.45 and 4.36 inches, a diagonal near 5.0, stored as 5.
     */
    private void setDisplay() {
        WindowManager windowManager = (WindowManager)getSystemService(MainActivity.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int wp = metrics.widthPixels;
        int hp = metrics.heightPixels;

        // Pixels divided by dots per inch give the physical size of each side in inches.
        float wi = wp / metrics.xdpi;
        float hi = hp/ metrics.ydpi;

        DisplaySize.setSize(wp ,hp);
        DisplaySize.setInch((int)Math.round(Math.sqrt(wi * wi + hi * hi)));
    }

    /**
     * Finds the controls and wires their handlers; it also loads the saved delay and loop count so
     * their labels are filled at start.
     */
    @SuppressWarnings("deprecation")
    private void setView() {
        m_IV_preview = findViewById(R.id.main_iv_preview);
        m_IV_preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickImageView();
            }
        });
        m_TV_number = findViewById(R.id.main_tv_position);
        m_LV_items = findViewById(R.id.main_lv_image_data);

        // Tapping a row selects that frame and shows it in the preview.
        m_LV_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPosition = position;
                setImageView(getPath(mPosition));
            }
        });

        // A long press selects the frame, then opens the per-frame delay dialog; returning false
        // leaves the press unconsumed.
        m_LV_items.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mPosition = position;
                setImageView(getPath(mPosition));
                openDelayInput(INPUT_DELAY_CHANGE_ITEM);
                return false;
            }
        });


        m_TV_image = findViewById(R.id.main_tv_image);
        m_TV_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImageInGallery();
            }
        });

        m_TV_video = findViewById(R.id.main_tv_video);
        m_TV_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openVideoGallery();
            }
        });

        m_IB_play = findViewById(R.id.main_ib_play);
        m_IB_play.setImageResource(android.R.drawable.ic_media_play);
        m_IB_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openResizeMenu();
            }
        });

        m_IB_reverse = findViewById(R.id.main_ib_reverse);
        m_IB_reverse.setImageResource(android.R.drawable.ic_menu_rotate);
        m_IB_reverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reversing needs at least two frames, and selection returns to the first frame
                // afterwards.
                if(getCount() > 1) {
                    Collections.reverse(mList);
                    mPosition = 0;
                    refreshListView();
                }
            }
        });

        m_IB_clear = findViewById(R.id.main_ib_clear);
        m_IB_clear.setImageResource(android.R.drawable.ic_menu_delete);
        m_IB_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openClearSelect();
            }
        });

        mDelay = UserData.loadDelay(mContext);
        m_TV_delayBatch = findViewById(R.id.main_tv_delay_batch);
        m_TV_delayBatch.setText(R.string.delayBatch);
        m_TV_delayBatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The batch dialog needs at least one frame, otherwise a toast explains why
                // nothing opens.
                if(getCount()>0) {
                    openBatch();
                }else{
                    toast(TOAST_FILE_NOT_ERROR);
                }
            }
        });
        m_TV_delayDefault = findViewById(R.id.main_tv_delay_default);
        StringBuilder builder = new StringBuilder();
        // A delay of zero or less shows only the unit text, with no number in front.
        if (mDelay>0) {
            builder.append(mDelay);
        }
        builder.append(TEXT_VIEW_TIME_MS);
        m_TV_delayDefault.setText(builder.toString());
        m_TV_delayDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDelayInput(INPUT_DELAY_CHANGE_DEFAULT);
            }
        });

        mLoop = UserData.loadLoop(mContext);
        m_TV_loop = findViewById(R.id.main_tv_loop);
        m_TV_loop.setText("" + mLoop);
        m_TV_loop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLoopInput();
            }
        });

        m_IB_license = findViewById(R.id.main_ib_license);
        m_IB_license.setImageResource(android.R.drawable.ic_menu_info_details);
        m_IB_license.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLicense();
            }
        });

    }

    /**
     * Reads license.txt from assets once and caches it. Blank lines become a newline and other
     * lines are appended with no separator, so lines A, B, blank, C give AB, a newline, then C.
     */
    private void openLicense() {
        if (mLicenseText.equals("")) {
            AssetManager am = mContext.getAssets();
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(am.open("license.txt")));
                String str;
                StringBuilder sb = new StringBuilder();
                while ((str = br.readLine()) != null) {
                    if (str.equals("")) {
                        sb.append("\n");
                    } else {
                        sb.append(str);
                    }
                }
                br.close();
                mLicenseText = sb.toString();
            } catch (IOException e) {
            }
        }
        // When the text is still empty after reading, no dialog is shown.
        if (!mLicenseText.equals("")) {
            new AlertDialog.Builder(this)
                .setTitle("License")
                .setMessage(mLicenseText)
                .setPositiveButton(R.string.ok, null)
                .show();
        }
    }

    /**
     * Controls are re-enabled for every result first, because openImageInGallery, openVideoGallery
     * and openWebView disable them before starting another screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        showButton(true);

        switch (requestCode) {
            case INTENT_ID_INTERNAL_IMAGE_GALLERY:
                switch(resultCode) {
                    case RESULT_OK: {
                        // The saved default delay is reloaded before frames are added, so new
                        // frames get it and the label is rewritten if it changed.
                        setDefaultDelay();

                        if(data == null) {
                            resetImageView();
                            return;
                        }

                        boolean success;
                        // Each path is opened as a file Uri and only its bounds are decoded; files
                        // that fail to open or close, or report a width or height of zero or less,
                        // are skipped.
                        if(data.getStringArrayExtra(INTENT_GALLERY_FILE_PATH).length>0){
                            for(String filePath:data.getStringArrayExtra(INTENT_GALLERY_FILE_PATH)) {
                                Uri uri = Uri.fromFile(new File(filePath));
                                int width = 0;
                                int height = 0;
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                success = true;
                                InputStream input = null;
                                try {
                                    input = getContentResolver().openInputStream(uri);
                                    BitmapFactory.decodeStream(input, null, options);
                                    width = options.outWidth;
                                    height = options.outHeight;
                                    if (width<=0 || height<=0) {
                                        success = false;
                                    }
                                } catch (Exception e) {
                                    success = false;
                                } finally {
                                    try {
                                        input.close();
                                    } catch (Exception e) {
                                        success = false;
                                    }
                                }
                                // Accepted frames are appended; addItems moves mPosition to the
                                // newest one, and refreshListView shows it once after the loop.
                                if (success) {
                                    addItems(uri, width, height, mDelay);
                                }
                            }
                            refreshListView();
                        }else {
                            // An empty path array adds nothing and just redraws the current frame.
                            resetImageView();
                        }
                        return;
                    }
                    case RESULT_CANCELED: {
                        setDefaultDelay();
                        resetImageView();
                        return;
                    }
                    default:
                        return;
                }

            case INTENT_ID_PREVIEW:
                resetImageView();
                return;

            case INTENT_ID_VIDEO_GALLERY:
                switch(resultCode) {
                    case RESULT_OK:
                        if(data == null) {
                            resetImageView();
                            return;
                        }
                        // The first frame is read only to prove the video decodes; a null frame
                        // makes recycle throw, and that, like a missing or non-numeric duration,
                        // ends in a length of zero.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        mVideoPath = getPath(data.getData());
                        mVideoTime = 0;
                        try {
                            retriever.setDataSource(mVideoPath);
                            Bitmap bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
                            bitmap.recycle();
                            // Duration metadata is in milliseconds and is rounded up to seconds.
                            // Example: 2500 ms gives 2.5, rounded up to 3.
                            mVideoTime = (long)Math.ceil((Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))/1000.0));
                        } catch (Exception e) {
                            mVideoTime = 0;
                        }
                        try { retriever.release(); } catch (IOException e) { }

                        // A length of zero or less shows the video error and redraws the current
                        // frame.
                        if(0>=mVideoTime) {
                            toast(TOAST_VIDEO_FILE_ERROR);
                            resetImageView();
                            return;
                        }

                        // The trim screen gets the path; its answer comes back under
                        // INTENT_ID_VIDEO_PREVIEW.
                        Intent intent = new Intent(mContext, VideoPreviewActivity.class);
                        intent.putExtra(INTENT_KEY_VIDEO_PATH, mVideoPath);
                        startActivityForResult(intent, INTENT_ID_VIDEO_PREVIEW);
                        return;
                    default:
                        resetImageView();
                        return;
                }

            case INTENT_ID_VIDEO_PREVIEW:
                switch(resultCode) {
                    case RESULT_OK:
                        long start =  data.getLongExtra(INTENT_KEY_VIDEO_START, INTENT_KEY_VIDEO_ERROR);
                        long end =  data.getLongExtra(INTENT_KEY_VIDEO_END, INTENT_KEY_VIDEO_ERROR);
                        // A missing resize extra yields RESIZE_OFF, which make also treats as the
                        // default cap.
                        int resize =  data.getIntExtra(INTENT_KEY_VIDEO_RESIZE, RESIZE_OFF);

                        // INTENT_KEY_VIDEO_ERROR is the getLongExtra default, so a missing start or
                        // end cancels the split.
                        if(INTENT_KEY_VIDEO_ERROR==start||INTENT_KEY_VIDEO_ERROR==end){
                            resetImageView();
                            return;
                        }

                        // Splitting runs in the background on mVideoPath, which was set when the
                        // video gallery returned.
                        new VideoSplitTask(this, start, end, resize).execute(mVideoPath);
                        return;

                    default:
                        resetImageView();
                        return;
                }

            default:
                return;
        }
    }

    /**
     * Reloads the saved default delay and rewrites its label only when the value changed.
     */
    private void setDefaultDelay() {
        int beforeDelay = mDelay;
        mDelay = UserData.loadDelay(mContext);
        if (beforeDelay != mDelay) {
            StringBuilder builder = new StringBuilder();
            if (mDelay>0) {
                builder.append(mDelay);
            }
            builder.append(TEXT_VIEW_TIME_MS);
            m_TV_delayDefault.setText(builder.toString());
        }
    }

    /**
     * Turns a content Uri into a file path by reading the MediaStore DATA column of the first row.
     * A null Uri, null cursor or no rows give null, and the cursor is closed on both row paths.
     */
    private String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }

        Cursor cursor = this.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA},
                null,
                null,
                null);

        if (cursor == null) {
            return null;
        } else if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String path = cursor.getString(0);
            cursor.close();
            return path;
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * Overwrites all four fields of the shared scratch record.
     */
    public void addFileStatus(int width, int height, Uri path, int delay) {
        mFileData.setWidth(width);
        mFileData.setHeight(height);
        mFileData.setPath(path);
        mFileData.setDelay(delay);
    }

    /**
     * Builds a new entry from the scratch record and selects it without redrawing;
     * onActivityResult redraws once after its whole loop.
     */
    public void addItems(Uri path, int width, int height, int delay) {
        addFileStatus(width, height, path, delay);
        mList.add(new FileDataList(mFileData));
        mPosition = getCount() - 1;
    }

    /**
     * Selects the last frame and redraws the list and preview.
     */
    public void refresh() {
        mPosition = getCount() - 1;
        refreshListView();
    }

    /**
     * Opening the gallery needs mounted external storage; any other state shows the read error.
     */
    private void openImageInGallery() {
        String extState = Environment.getExternalStorageState();
        // Any storage state other than mounted stops the gallery from opening.
        if(!extState.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            toast(TOAST_STORAGE_READ_ERROR);
            return;
        }

        // The thumbnail cache is dropped and the preview bitmap recycled before the gallery opens,
        // and controls stay off until onActivityResult.
        mAdapter.cacheClear();
        initImageView();
        Intent intent = new Intent(mContext, GalleryActivity.class);
        startActivityForResult(intent, INTENT_ID_INTERNAL_IMAGE_GALLERY);

        showButton(false);
    }

    /**
     * Uses the system picker for any video type.
     */
    private void openVideoGallery() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_PICK);
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(intent, 0);
        if (apps.size() > 0) {
            mAdapter.cacheClear();
            initImageView();
            startActivityForResult(intent, INTENT_ID_VIDEO_GALLERY);
            showButton(false);
        }else{
            toast(TOAST_GALLERY_ERROR);
        }
    }

    /**
     * Re-enables the controls and shows the file creation error.
     */
    public void makeErrorf() {
        showButton(true);
        toast(DIALOG_MSG_FILE_CREATE_ERROR);
    }

    /**
     * Turns the main controls on or off together; dialogs and other screens call it with false on
     * opening and with true once they close.
     */
    public void showButton(boolean b) {
        m_TV_image.setEnabled(b);
        m_IB_play.setEnabled(b);
        m_IB_reverse.setEnabled(b);
        m_IB_clear.setEnabled(b);
        m_IB_license.setEnabled(b);
        m_TV_delayBatch.setEnabled(b);
        m_TV_delayDefault.setEnabled(b);
        m_TV_loop.setEnabled(b);
    }

    /**
     * Tapping the preview steps to the next frame and wraps. Example: three frames at index 2 give
     * (2+1)%3 = 0. With one frame or none nothing happens.
     */
    public void onClickImageView() {
        int count = getCount();
        if(count>1) {
            mPosition = ((mPosition + 1) % count);
            m_LV_items.setSelection(mPosition);
            m_LV_items.setSelected(true);
            setImageView(getPath(mPosition));
        }
    }

    /**
     * Attaches the adapter and the drag-sort controller: the drag handle reorders rows through
     * onDrop and the fling handle removes them through flingRemove.
     */
    private void setAdapter() {

        mAdapter = new FileListAdapter();
        m_LV_items.setAdapter(mAdapter);

        m_LV_items.setDropListener(onDrop);
        m_LV_items.setRemoveListener(flingRemove);

        DragSortController controller = new DragSortController(m_LV_items);
        controller.setDragHandleId(R.id.photo_data_tv_item_drag);
        controller.setFlingHandleId(R.id.photo_data_ll_item_remove);
        controller.setRemoveEnabled(true);
        controller.setSortEnabled(true);
        // ON_DOWN starts a drag as soon as the drag handle is touched.
        controller.setDragInitMode(DragSortController.ON_DOWN);
        m_LV_items.setFloatViewManager(controller);
        m_LV_items.setOnTouchListener(controller);
        m_LV_items.setDragEnabled(true);
    }

    /**
     * Recycles the preview bitmap, then clears the preview and its number label.
     */
    private void initImageView() {
        if (mBitmap!=null) {
            mBitmap.recycle();
            mBitmap = null;
        }

        m_IV_preview.setImageDrawable(null);
        m_TV_number.setText(null);
    }

    /**
     * Decodes twice: first only the bounds, then a downsampled RGB_565 bitmap. A null Uri changes
     * nothing.
     */
    private void setImageView(Uri uri) {
        if (uri == null) {
            return ;
        }

        int inWidth = 0;
        int inHeight = 0;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try {
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (Exception e) {
        }
        inWidth = options.outWidth;
        inHeight = options.outHeight;

        // Portrait images are fitted to a quarter of the display height, others to two thirds of
        // its width, and an odd factor is bumped to the next even one. Example: height 1920 gives
        // 480; a 4000-tall image gives 8, a 1500-tall one gives 3, bumped to 4.
        if (inHeight > inWidth) {
            if (inHeight > (DisplaySize.getHeight()/4)) {
                options.inSampleSize = inHeight / (DisplaySize.getHeight()/4);
                options.inSampleSize += options.inSampleSize % 2;
            }
        }else {
            // Example: width 1080 gives 720; a 4000-wide image gives 5, bumped to 6. The decoder
            // rounds the factor down to a power of two.
            if (inWidth > ((DisplaySize.getWidth()/3) * 2)) {
                options.inSampleSize = inWidth / ((DisplaySize.getWidth()/3) * 2);
                options.inSampleSize += options.inSampleSize % 2;
            }
        }

        options.inJustDecodeBounds = false;
        // RGB_565 takes two bytes per pixel, half of ARGB_8888, with no alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        if (mBitmap!=null) {
            mBitmap.recycle();
            mBitmap = null;
        }

        try {
            InputStream in = getContentResolver().openInputStream(uri);
            mBitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            m_IV_preview.setImageBitmap(mBitmap);
        } catch (IOException e) {
        }

        // The label shows the one-based frame number even when the decode failed.
        m_TV_number.setText(Integer.valueOf(mPosition + 1).toString());
    }

    /**
     * Redraws the preview for mPosition after another screen returns; an empty list leaves it
     * blank.
     */
    public void resetImageView() {
        if(getCount()>0){
            setImageView(getPath(mPosition));
        }
    }

    /**
     * Asks before deleting all frames; with no frames it returns before disabling controls.
     */
    private void openClearSelect() {
        if(getCount()<=0){
            return ;
        }
        showButton(false);
        // The Japanese locale picks the JAPAN column of message arrays, every other locale
        // NOT_JAPAN.
        int which = (!Locale.getDefault().equals(Locale.JAPAN)) ? NOT_JAPAN : JAPAN;
        new AlertDialog.Builder(MainActivity.this)
            .setCancelable(false)
            .setMessage(MSG_CLEAR[which])
            .setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Removing the list from itself empties it; the adapter is invalidated and
                        // the preview cleared.
                        mList.removeAll(mList);
                        mAdapter.notifyDataSetInvalidated();
                        initImageView();
                        showButton(true);
                    }
            })
            .setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showButton(true);
                    }
            })
            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                        KeyEvent event) {
                        // Back and search keys are swallowed, so only the two buttons close the
                        // dialog, and both re-enable controls.
                        if (keyCode == KeyEvent.KEYCODE_BACK
                                || keyCode == KeyEvent.KEYCODE_SEARCH) {
                            return true;
                        }
                        return false;
                    }
            }).show();
    }

    /**
     * setMode INPUT_DELAY_CHANGE_DEFAULT edits the saved default delay and INPUT_DELAY_CHANGE_ITEM
     * edits the delay of the selected frame. The
     * mode is kept in a field because the OK handler reads it when clicked, and it also picks the
     * title column.
     */
    private void openDelayInput(int setMode) {
        final EditText editText;
        mDelayMode = setMode;

        // Only digits can be typed, at most five of them.
        editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });

        int which = (!Locale.getDefault().equals(Locale.JAPAN)) ? NOT_JAPAN : JAPAN;
        new AlertDialog.Builder(this)
            .setTitle(INPUT_DELAY_TITLE[which][mDelayMode])
            .setMessage(INPUT_DELAY_MSG[which])
            .setView(editText)
            .setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface setDialog, int whichButton) {

                        // Input is limited to five digits. checkDelay returns DELAY_ERROR for a
                        // value it rejects, and nothing is changed in that case.
                        int val = UserData.checkDelay(editText.getText().toString());
                        if(val != DELAY_ERROR) {
                            switch(mDelayMode) {
                                case INPUT_DELAY_CHANGE_DEFAULT:
                                    mDelay = val;
                                    UserData.saveDelay(mContext, mDelay);
                                    StringBuilder str = new StringBuilder();
                                    if (mDelay>0) {
                                        str.append(mDelay);
                                    }
                                    str.append(TEXT_VIEW_TIME_MS);
                                    m_TV_delayDefault.setText(str.toString());
                                    break;
                                case INPUT_DELAY_CHANGE_ITEM:
                                    // Sets the delay of the frame at mPosition, which the
                                    // long-press handler set just before opening this dialog.
                                    mList.get(mPosition).setDelay(val);
                                    mAdapter.notifyDataSetChanged();
                                    break;
                            }
                        } else {
                            toast(TOAST_INPUT_ERROR);
                        }
                        // Controls are re-enabled whether or not the value was accepted.
                        showButton(true);
                    }
            }).setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showButton(true);
                    }
            }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                    KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            || keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    }
                    return false;
                }
            }).show();
    }

    /**
     * Sets one delay on a range of frames numbered from 1, in a dialog the buttons alone can
     * close.
     */
    public void openBatch() {
        showButton(false);
        View layout = LayoutInflater.from(this).inflate(R.layout.batch_form, null);
        final EditText etStart = layout.findViewById(R.id.batch_form_et_start);
        etStart.setInputType(InputType.TYPE_CLASS_NUMBER);
        final EditText etEnd = layout.findViewById(R.id.batch_form_et_end);
        etEnd.setInputType(InputType.TYPE_CLASS_NUMBER);
        final EditText etDelay = layout.findViewById(R.id.batch_form_et_delay);
        etDelay.setInputType(InputType.TYPE_CLASS_NUMBER);
        etDelay.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });

        etStart.setWidth(etStart.getWidth());
        // Fields start at 1, the frame count and 0, so confirming without edits applies the delay
        // for 0 to every frame.
        etStart.setText(String.valueOf(1));

        etEnd.setWidth(etEnd.getHeight());
        etEnd.setText(String.valueOf(getCount()));

        etDelay.setWidth(etDelay.getHeight());
        etDelay.setText(String.valueOf(0));

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.delay_batch_title)
            .setView(layout)
            .setPositiveButton(DIALOG_BUTTON_OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,	int which) {
                        int delay = UserData.checkDelay(etDelay.getText().toString());
                        // checkDelay returns DELAY_ERROR for input it rejects. The batch is
                        // attempted only with an accepted delay.
                        if(delay == DELAY_ERROR || !batch(etStart, etEnd, delay)){
                            toast(Const.TOAST_INPUT_ERROR);
                        }
                        showButton(true);
                    }
            }).setNegativeButton(DIALOG_BUTTON_CANCEL,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int btn) {
                        showButton(true);
                    }
            }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                        KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK
                                || keyCode == KeyEvent.KEYCODE_SEARCH) {
                            return true;
                        }
                        return false;
                    }

            });

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Start and end are one-based and inclusive. A start above the frame count or an end below
     * start returns false. A start below 1 is raised to 1 and an end above the count lowered to
     * it. Example: ten frames, start 0, end 15 sets frames 1 to 10.
     */
    private boolean batch (EditText etStart, EditText etEnd, int delay) {
        if(IntegerCheck(etStart.getText().toString())) {
            int start = Integer.valueOf(etStart.getText().toString());
            if(start > getCount()){
                return false;
            }
            start = start < 1 ? 1 : start;
            if(IntegerCheck(etEnd.getText().toString())) {
                int end = Integer.valueOf(etEnd.getText().toString());
                if(end < start){
                    return false;
                }
                end = end > getCount() ? getCount() : end;
                // Converts to zero-based list indices, 0 to 9 in the example above.
                for (int i = start - 1; i <= end - 1; i++) {
                    FileDataList item = mList.get(i);
                    item.setDelay(delay);
                }
                mAdapter.notifyDataSetChanged();

            }
        }
        return true;
    }

    /**
     * Edits the saved loop count used for the output.
     */
    public void openLoopInput() {

        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });

        int which = (!Locale.getDefault().equals(Locale.JAPAN)) ? NOT_JAPAN : JAPAN;
        new AlertDialog.Builder(this)
            .setTitle(INPUT_LOOP_TITLE[which])
            .setMessage(INPUT_LOOP_MSG[which])
            .setView(editText)
            .setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface setDialog, int whichButton) {

                        // checkLoop returns LOOP_ERROR for rejected input, which leaves mLoop and
                        // its label unchanged.
                        int loop = UserData.checkLoop(editText.getText().toString());
                        if(loop != LOOP_ERROR) {
                            mLoop = loop;
                            UserData.saveLoop(mContext, mLoop);
                            m_TV_loop.setText("" + mLoop);
                        } else {
                            toast(TOAST_INPUT_ERROR);
                        }
                        showButton(true);
                    }
            }).setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showButton(true);
                    }
            }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                        KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK
                                || keyCode == KeyEvent.KEYCODE_SEARCH) {
                            return true;
                        }
                        return false;
                    }
            }).show();
    }

    /**
     * First of two chained dialogs: the size choice opens the palette dialog, whose choice calls
     * make. At least two frames are required.
     */
    private void openResizeMenu() {
        if(1>=mList.size()) {
            toast(TOAST_FILE_NUM_ERROR);
            return ;
        }
        showButton(false);
        // The title shows the first frame's size, the size make scales against.
        int w = getWidth(0);
        int h = getHeight(0);

        int which = (!Locale.getDefault().equals(Locale.JAPAN)) ? NOT_JAPAN : JAPAN;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(w + TEXT_VIEW_RESOLUTION +h)
            .setItems(DIALOG_RESIZE_ITEM[which],
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The item index maps straight into RESIZE_LIST, so the item array and
                        // RESIZE_LIST must stay in the same order and length.
                        mResize = RESIZE_LIST[item];
                        openUsePaletteSizeMenu();
                    }
            }).setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showButton(true);
                    }
            });

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Choosing an item starts make with controls still disabled; only cancel re-enables them here.
     */
    private void openUsePaletteSizeMenu() {
        int which = (!Locale.getDefault().equals(Locale.JAPAN)) ? NOT_JAPAN : JAPAN;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.use_palette_size)
            .setItems(DIALOG_USE_PALETTE_SIZE_ITEM[which],
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The item index maps straight into USE_PALETTE_SIZE_LIST, as in the
                        // resize menu.
                        mUsePaletteSize = USE_PALETTE_SIZE_LIST[item];
                        make();
                    }
            }).setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showButton(true);
                    }
            });

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * The output size comes from the first frame only; the thumbnail cache is dropped first.
     */
    private void make() {
        mAdapter.cacheClear();
        int w,h;
        w = getWidth(0);
        h = getHeight(0);

        // Example: 640x480, 640x480, 800x600 give false.
        mSame = true;
        int count = getCount();
        for(int i=1; i<count; i++) {
            if(w!=getWidth(i) || h!=getHeight(i)){
                mSame = false;
            }
        }

        // RESIZE_OFF means "no size picked" and is replaced by a 1000 pixel cap. mResize keeps
        // that value afterwards. The video preview result uses the same RESIZE_OFF default for its
        // resize extra.
        if (RESIZE_OFF == mResize) {
            mResize = 1000;
        }
        // Scales by the smaller ratio so both sides fit and the aspect ratio holds. Example: cap
        // 1000 and 4000x3000 give ratios 0.25 and 0.33, so 0.25 and 1000x750. A frame within the
        // cap keeps its size.
        if (w > mResize || h > mResize) {
            // Scale a dummy bitmap to obtain the output size
            float ratioWidth = (float) mResize / w;
            float ratioHeight = (float) mResize / h;
            float ratio = (ratioWidth < ratioHeight)?ratioWidth:ratioHeight;
            Matrix matrix = new Matrix();
            matrix.postScale(ratio, ratio);
            // ALPHA_8 keeps the full-size temporary at one byte per pixel, and it is recycled once
            // its scaled size has been read.
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
            w = bitmap.getWidth();
            h = bitmap.getHeight();
            bitmap.recycle();
            bitmap = null;
        }

        // The task gets the final size, the same-size flag, palette choice and loop count, plus
        // this activity with its public frame getters.
        new GIFMakeAsyncTask(this, w, h, mSame, mUsePaletteSize, mLoop).execute();
    }

    /**
     * True when the text parses as an int. Example: 12 and -3 pass, while 12a or a value beyond
     * int range fails.
     */
    private boolean IntegerCheck(String s) {
        boolean ret = false;
        try {
            Integer.parseInt(s);
            ret = true;
        } catch (NumberFormatException e) {}
        return ret;
    }

    /**
     * The controls stay disabled while the web view is open. onActivityResult re-enables them
     * under INTENT_ID_PREVIEW.
     */
    public void openWebView(int width, int height, int frameSize, int fileSize) {
        // Thumbnails and the preview bitmap are dropped before the web view opens.
        showButton(false);
        mAdapter.cacheClear();
        initImageView();
        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra(INTENT_KEY_WEB_VIEW_WIDTH, width);
        intent.putExtra(INTENT_KEY_WEB_VIEW_HEIGHT, height);
        intent.putExtra(INTENT_KEY_WEB_VIEW_FRAME_SIZE, frameSize);
        // Total animation time is the sum of all frame delays.
        intent.putExtra(INTENT_KEY_WEB_VIEW_ANIMATED_TIME, getAnimatedTime());
        intent.putExtra(INTENT_KEY_WEB_VIEW_FILE_SIZE, fileSize);
        startActivityForResult(intent, INTENT_ID_PREVIEW);
    }

    /**
     * The adapter redraws rows first, then the list scrolls to mPosition and the preview is
     * decoded for it.
     */
    private void refreshListView() {
        mAdapter.notifyDataSetChanged();
        m_LV_items.setSelection(mPosition);
        m_LV_items.setSelected(true);
        setImageView(getPath(mPosition));
    }

    public int getCount() {
        return mList.size();
    }
    /**
     * A position past the end falls back to frame 0, and an empty list gives null. Example: three
     * frames and position 5 return frame 0's Uri.
     */
    public Uri getPath(int position) {
        if(mList.size() == 0) {
            return null;
        }
        if(mList.size() <= position) {
            position = 0;
        }
        return mList.get(position).getPath();
    }
    /**
     * Checks that the frame's Uri path exists as a file; an empty list gives false.
     */
    public boolean checkPath(int position) {
        if(mList.size() == 0) {
            return false;
        }
        return new File(mList.get(position).getPath().getPath()).exists();
    }

    /**
     * getWidth, getHeight and getDelay share the fallback of getPath(int) but return 0 on an empty
     * list.
     */
    public int getWidth(int position) {
        if(mList.size() == 0) {
            return 0;
        }
        if(mList.size() <= position) {
            position = 0;
        }
        return mList.get(position).getWidth();
    }

    public int getHeight(int position) {
        if(mList.size() == 0) {
            return 0;
        }
        if(mList.size() <= position) {
            position = 0;
        }
        return mList.get(position).getHeight();
    }

    public int getDelay(int position) {
        if(mList.size() == 0) {
            return 0;
        }
        if(mList.size() <= position) {
            position = 0;
        }
        return mList.get(position).getDelay();
    }

    /**
     * Example: delays 100, 100 and 200 give 400.
     */
    private int getAnimatedTime() {
        int ret = 0;
        for(int i=0; i<mList.size(); i++) {
            ret += mList.get(i).getDelay();
        }
        return ret;
    }

    /**
     * Shows the JAPAN entry under the Japanese locale and the NOT_JAPAN entry otherwise, so each
     * array passed in must hold both.
     */
    private void toast(String[] str) {
        int which = (!Locale.getDefault().equals(Locale.JAPAN)) ? NOT_JAPAN : JAPAN;
        Toast.makeText(mContext, str[which], Toast.LENGTH_SHORT).show();
    }





    /**
     * Inner class that reads the activity's mList directly and keeps no list of its own.
     */
    public class FileListAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        /**
         * Thumbnail cache keyed by Uri, built on the first getView after each cacheClear.
         */
        private BitmapCache imageCache;

        public FileListAdapter() {
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Row views kept in the row's tag so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView num;
            ImageView thumb;
            TextView resolution;
            TextView delay;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions past the end return null, and getView then leaves that row as it was.
            if(mList.size() <= position){
                return null;
            }
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so it changes whenever rows move.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if(imageCache == null) {
                imageCache = new BitmapCache(50);
            }

            ViewHolder holder;
            // A new row is inflated and its views stored; a recycled row reuses the stored views.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.photo_data_items, null);
                holder = new ViewHolder();
                holder.num = convertView.findViewById(R.id.photo_data_tv_item_num);
                holder.thumb = convertView.findViewById(R.id.photo_data_iv_item_thumb);
                holder.resolution = convertView.findViewById(R.id.photo_data_tv_item_resolution);
                holder.delay = convertView.findViewById(R.id.photo_data_tv_item_delay);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            FileDataList item = (FileDataList) getItem(position);
            if (item != null) {
                // Rows are numbered from 1, matching the preview label.
                holder.num.setText(String.valueOf(position + 1));
                StringBuilder res = new StringBuilder().append(String.valueOf(item.getWidth())).append(TEXT_VIEW_RESOLUTION).append(String.valueOf(item.getHeight()));
                holder.resolution.setText(res);

                StringBuilder delay = new StringBuilder();
                int intDelay = item.getDelay();
                if ( intDelay > 0) {
                    delay.append(intDelay);
                }
                delay.append(TEXT_VIEW_TIME_MS);
                holder.delay.setText(delay);

                Uri uri = item.getPath();
                if(uri != null){
                    // On a cache miss a thumbnail is decoded in two passes like the preview,
                    // fitted to a sixteenth of the display height or an eighth of its width, with
                    // no even rounding. Example: height 1920 gives 120, so a 4000-tall image uses
                    // 33.
                    if(imageCache.get(uri) == null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        try {
                            InputStream in = getContentResolver().openInputStream(uri);
                            BitmapFactory.decodeStream(in, null, options);
                            in.close();
                        } catch (IOException e) {
                        }

                        int inWidth = options.outWidth;
                        int inHeight = options.outHeight;

                        if (inHeight > inWidth) {
                            if (inHeight > (DisplaySize.getHeight()/16)) {
                                options.inSampleSize = inHeight / (DisplaySize.getHeight()/16);
                            }
                        }else {
                            if (inWidth > (DisplaySize.getWidth()/8)) {
                                options.inSampleSize = inWidth / (DisplaySize.getWidth()/8);
                            }
                        }
                        options.inJustDecodeBounds = false;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;

                        Bitmap bitmap = null;

                        try {
                            InputStream in = getContentResolver().openInputStream(uri);
                            bitmap = BitmapFactory.decodeStream(in, null, options);
                            in.close();
                        } catch (IOException e) {
                        }

                        // A failed decode clears the recycled row's old thumbnail.
                        holder.thumb.setImageBitmap(bitmap);
                        // Only successful decodes are cached, so a failed one is tried again the
                        // next time the row is drawn.
                        if(bitmap != null) {
                            imageCache.put(uri, bitmap);
                        }
                    }else{
                        holder.thumb.setImageBitmap(imageCache.get(uri));
                    }
                }
            }

            return convertView;
        }

        /**
         * Drops the cache reference so the next getView builds a new one; the cached bitmaps are
         * not recycled here.
         */
        public void cacheClear() {
            imageCache = null;
        }
    }
}
