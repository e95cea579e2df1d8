/*
 * Builds an animated GIF on a background thread from the frames the main activity holds, while a
 * cancellable progress dialog shows how many frames are done. onPreExecute opens the dialog and
 * picks the file name; doInBackground decodes each frame, shrinks it to fit, counts its distinct
 * colours and passes its pixels to one native encoder method, chosen by that count, the palette
 * setting and whether all delays are equal. Init runs once, on the first frame, before any
 * AddFrame call, and Close runs after the loop. The result is kept in mError, which onPostExecute
 * reads to show an error toast or open the finished file.
 */
package com.selsalia.web.animatedgifmakerfree;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Acts as its own dialog cancel listener, so pressing back on the progress dialog cancels this
 * task.
 */
public class GIFMakeAsyncTask extends AsyncTask<Void, Integer, Void> implements Const, DialogInterface.OnCancelListener {
    private Context mContext;
    private MainActivity mActivity;
    private ProgressDialog mDialog;
    /**
     * Requested bounding box for the first frame only; later frames are fitted into mImageW and
     * mImageH instead.
     */
    private int mResizeW;
    private int mResizeH;
    private String mFileName;
    private String mWritePath;
    private int mFrameSize;
    /**
     * Outcome code written by doInBackground and read by onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private int mError;
    /**
     * True selects the native methods without size arguments, false the Differ methods that
     * receive each frame's own width and height.
     */
    private boolean mSame;
    /**
     * Either PALETTE_SIZE, PALETTE_MONOCHROME or a colour limit that is compared with each frame's
     * colour count.
     */
    private int mUsePaletteSize;
    /**
     * Holds the resize bound until the first frame is scaled, then that frame's real size, which
     * is also passed to Init and openWebView.
     */
    private int mImageW;
    private int mImageH;
    private int mLoop;

    // ネイティブライブラリ
    public native int Init(String path, int sizex, int sizey, int palletsize, int loopnum);
    /**
     * Chosen when a frame has exactly PALETTE_255 colours and no limit is set; receives a palette
     * trimmed to that count.
     */
    public native void AddFrame255(int[] image, int[] pallet, int delay);
    public native void AddFrame256(int[] image, int[] pallet, int delay);
    /**
     * Takes an explicit palette size, which may be larger than the number of colours collected,
     * with the extra entries left at 0.
     */
    public native void AddFrame254(int[] image, int palletSize, int[] pallet, int delay);
    public native void AddFrame(int[] image, int delay);
    public native void AddFrameMonochrome(int[] image, int delay);
    public native void AddFrameNot256(int[] image, int delay);
    /**
     * Like AddFrame254 but also given the frame's own width and height, for the mode where delays
     * differ.
     */
    public native void AddFrame256Differ(int[] image, int palletSize, int[] pallet, int sizex, int sizey, int delay);
    public native void AddFrameDiffer(int[] image, int sizex, int sizey, int delay);
    public native void AddFrameMonochromeDiffer(int[] image, int sizex, int sizey, int delay);
    public native void AddFrameNot256Differ(int[] image, int sizex, int sizey, int delay);
    public native void Close();

    static {
        // Loads the library that backs the native methods above when the class is first used,
        // before any task can call them.
        System.loadLibrary("native-lib");
    }

    // コンストラクタ
    public GIFMakeAsyncTask(Context context, int resizeW, int resizeH, boolean sameDelay, int usePaletteSize, int loopcount ) {
        mContext = context;
        // The context must be a MainActivity, or this cast throws ClassCastException.
        mActivity = (MainActivity)context;
        mResizeW = resizeW;
        mResizeH = resizeH;
        mSame = sameDelay;
        mUsePaletteSize = usePaletteSize;
        mLoop = loopcount;
    }

    // タスク開始
    @Override
    protected void onPreExecute() {
        // プログレスバー設定
        mDialog = new ProgressDialog(mContext);
        mDialog.setTitle((Locale.getDefault().equals(Locale.JAPAN)) ? MSG_FILE_SAVE[JAPAN] : MSG_FILE_SAVE[NOT_JAPAN]);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(true);
        mDialog.setOnCancelListener(this);
        // The maximum is the frame count, and doInBackground publishes i + 1 after each frame, so
        // the bar is full only after the last one.
        mDialog.setMax(mActivity.getCount());
        mDialog.setProgress(0);
        mDialog.show();

        // The name is chosen here on the UI thread, before doInBackground turns it into
        // mWritePath.
        mFileName = getFileName();
    }

    // 進捗処理
    @Override
    protected void onProgressUpdate(Integer... progressParams) {
        mDialog.setProgress(progressParams[0]);
    }

    // タスク完了処理
    @Override
    protected void onPostExecute(Void arg) {
        exit();

        // A cancelled task does not reach here with MAKE_CANCEL, because AsyncTask skips
        // onPostExecute after cancel. onCancel handles that case instead.
        if (mError >= MAKE_FILE_NOT_FOUND) {
            // エラー通知
            StringBuilder sb = new StringBuilder(TOAST_FILE_NOT_FOUND[(Locale.getDefault().equals(Locale.JAPAN)) ? JAPAN : NOT_JAPAN]).append("\n").append(mActivity.getPath(mError));
            Toast.makeText(mContext, sb, Toast.LENGTH_SHORT).show();
            mActivity.showButton(true);
        } else {
            // The file length in bytes is cast to int for the activity, along with the first
            // frame's size and the frame count.
            mActivity.openWebView(mImageW, mImageH, mFrameSize, (int)(new File(mWritePath).length()));
        }
    }

    // タスクキャンセル処理
    @Override
    public void onCancel(DialogInterface dialog) {
        // Passing true lets the running thread be interrupted, but the loop still stops only at
        // its next isCancelled check, at the start of a frame.
        cancel(true);
        exit();
        // The buttons are restored at once, without waiting for the background loop to notice the
        // cancel.
        mActivity.showButton(true);

        Toast.makeText(mContext,  TOAST_CANCEL[(Locale.getDefault().equals(Locale.JAPAN)) ? JAPAN : NOT_JAPAN], Toast.LENGTH_SHORT).show();
    }

    // 終了処理
    private void exit() {
        // The null check covers a call before onPreExecute has created the dialog.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    // 削除処理
    private void delete() {
        File file = new File(mWritePath);
        // Called after any outcome other than MAKE_COMPLETE, so a cancelled or failed run leaves
        // no partial GIF behind.
        if (file.exists()) {
            file.delete();
        }
    }

    // BG処理
    @Override
    protected Void doInBackground(Void... params) {
        // mError encodes the outcome: MAKE_COMPLETE means every frame was written, MAKE_CANCEL
        // means cancelled, and MAKE_FILE_NOT_FOUND plus an index names the frame that failed to
        // decode. It is set before the loop, so the code after the loop always sees one of these
        // values.
        mFrameSize = mActivity.getCount();
        mWritePath = getPath(mFileName);
        mError = MAKE_COMPLETE;
        Bitmap bitmap = null;
        for (int i = 0; i < mFrameSize; i++) {
            // キャンセルチェック
            if (isCancelled()){
                mError = MAKE_CANCEL;
                break;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding to RGB_565 uses 2 bytes per pixel instead of 4, and getPixels later widens
            // each pixel back to an ARGB int.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            // ビットマップ取得
            try {
                // An IOException here is swallowed; bitmap is still null then, because it starts
                // null and is reset after each frame, so the check below reports the failure.
                InputStream in = mActivity.getContentResolver().openInputStream(mActivity.getPath(i));
                bitmap = BitmapFactory.decodeStream(in, null, options);
                in.close();
            } catch (IOException e) {
                // ファイルが無い
            }

            if (bitmap == null) {
                // Fail
                mError = MAKE_FILE_NOT_FOUND + i;
                break;
            }

            int imageW = options.outWidth;
            int imageH = options.outHeight;

            // The first frame is bounded by the requested size. That bound is then replaced by the
            // first frame's actual scaled size, so every later frame is fitted into the first
            // frame's size. Example: 320x240 requested and a 640x360 source gives ratio
            // min(0.5, 0.667) = 0.5, which is 320x180.
            if (i == 0) {
                mImageW = mResizeW;
                mImageH = mResizeH;
            }

            // Only frames larger than the bound are scaled, and never enlarged; a 200x100 frame
            // under a 320x180 bound keeps its size.
            if ((mImageW < imageW) || (mImageH < imageH)) {
                // リサイズ
                float ratioX = (float) mImageW / imageW;
                float ratioY = (float) mImageH / imageH;
                float ratio = (ratioX < ratioY) ? ratioX : ratioY;
                Matrix matrix = new Matrix();
                matrix.postScale(ratio, ratio);

                // Filtering smooths the shrunken image; the size is read back afterwards because
                // the matrix result is rounded to whole pixels.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                imageW = bitmap.getWidth();
                imageH = bitmap.getHeight();
            }

            // The GIF is opened at the first frame's own size, which the same-delay frames share.
            if (i == 0) {
                mImageW = imageW;
                mImageH = imageH;
                // Init needs the canvas size, which is known only after the first frame has been
                // scaled.
                Init(mWritePath, mImageW, mImageH, mUsePaletteSize, mLoop);
            }

            // Pixels are stored row by row with a stride of imageW, so pixel (x, h) is at index x
            // + h * imageW, as the colour loop reads it.
            int[] image = new int[imageW * imageH];
            bitmap.getPixels(image, 0, imageW, 0, 0, imageW, imageH);
            // Recycling frees the pixel memory at once, since only the int array is used from here
            // on.
            bitmap.recycle();
            bitmap = null;

            // 使用色を最大256色まで収集 (超えたら-1)
            SparseArray<Byte> table = new SparseArray<>();
            int[] pallet = new int[PALETTE_SIZE];
            int palletSize = 0;
            // Distinct colours are collected in first-seen order. A 257th distinct colour sets
            // palletSize to PALETTE_SIZE_OVER. The inner break leaves only the row loop, so the
            // check after it stops the outer loop too.
            for (int h = 0; h < imageH; ++h) {
                int y = h * imageW;
                for (int x = 0; x < imageW; ++x) {
                    int c = image[x + y];

                    if (table.get(c) == null) {
                        if (palletSize < PALETTE_SIZE) {
                            table.put(c, (byte) 0);
                            pallet[palletSize] = c;
                            ++palletSize;
                        } else {
                            palletSize = PALETTE_SIZE_OVER;
                            break;
                        }
                    }
                }

                if (palletSize == PALETTE_SIZE_OVER) {
                    break;
                }
            }
            table.clear();

            // Within each branch, no limit gives the exact-palette call, PALETTE_MONOCHROME gives
            // the monochrome call, and any other setting gives AddFrameNot256 when the colours
            // don't fit.
            if (mSame) {
                if (palletSize == PALETTE_SIZE_OVER) {
                    if (mUsePaletteSize == PALETTE_SIZE) {
                        AddFrame(image, mActivity.getDelay(i));
                    } else if (mUsePaletteSize == PALETTE_MONOCHROME) {
                        AddFrameMonochrome(image, mActivity.getDelay(i));
                    } else {
                        AddFrameNot256(image, mActivity.getDelay(i));
                    }
                } else if (palletSize == PALETTE_255) {
                    if (mUsePaletteSize == PALETTE_SIZE) {
                        // pallet always has PALETTE_SIZE slots, so it is copied into an array of
                        // the exact colour count before being passed on.
                        int[] pallet2 = new int[palletSize];
                        for (int k = 0; k < palletSize; ++k) {
                            pallet2[k] = pallet[k];
                        }
                        AddFrame255(image, pallet2, mActivity.getDelay(i));
                    } else if (mUsePaletteSize == PALETTE_MONOCHROME) {
                        AddFrameMonochrome(image, mActivity.getDelay(i));
                    } else {
                        AddFrameNot256(image, mActivity.getDelay(i));
                    }
                } else if (palletSize == PALETTE_SIZE) {
                    if (mUsePaletteSize == PALETTE_SIZE) {
                        int[] pallet2 = new int[palletSize];
                        for (int k = 0; k < palletSize; ++k) {
                            pallet2[k] = pallet[k];
                        }
                        AddFrame256(image, pallet2, mActivity.getDelay(i));
                    } else if (mUsePaletteSize == PALETTE_MONOCHROME) {
                        AddFrameMonochrome(image, mActivity.getDelay(i));
                    } else {
                        AddFrameNot256(image, mActivity.getDelay(i));
                    }
                } else {
                    // mUsePaletteSize PALETTE_SIZE means no limit and PALETTE_MONOCHROME means
                    // monochrome. Any other value is compared with this frame's colour count.
                    if ((mUsePaletteSize == PALETTE_SIZE) || (mUsePaletteSize >= palletSize)) {
                        // A frame with 1 to 3 colours is raised to PALETTE_SIZE_MIN entries; the
                        // copy below then carries zeros after the real colours.
                        if ((palletSize == 1) || (palletSize == 2) || (palletSize == 3)) {
                            // パレットサイズ補正
                            palletSize = PALETTE_SIZE_MIN;
                        } else {
                            // A count that is a power of two from 4 to 128 gets one extra entry; 8
                            // colours give a palette of 9, whose last entry pallet[8] is 0.
                            if (palletSize == 4 || palletSize == 8 || palletSize == 16 || palletSize == 32 || palletSize == 64 || palletSize == 128) {
                                palletSize += 1;
                            }
                        }
                        int[] pallet2 = new int[palletSize];
                        for (int k = 0; k < palletSize; ++k) {
                            pallet2[k] = pallet[k];
                        }
                        AddFrame254(image, palletSize, pallet2, mActivity.getDelay(i));
                    } else {
                        if (mUsePaletteSize == PALETTE_MONOCHROME) {
                            AddFrameMonochrome(image, mActivity.getDelay(i));
                        } else {
                            AddFrameNot256(image, mActivity.getDelay(i));
                        }
                    }
                }
            } else {
                if (palletSize == PALETTE_SIZE_OVER) {
                    if (mUsePaletteSize == PALETTE_SIZE) {
                        AddFrameDiffer(image, imageW, imageH, mActivity.getDelay(i));
                    } else if (mUsePaletteSize == PALETTE_MONOCHROME) {
                        AddFrameMonochromeDiffer(image, imageW, imageH, mActivity.getDelay(i));
                    } else {
                        AddFrameNot256Differ(image, imageW, imageH, mActivity.getDelay(i));
                    }
                } else {
                    // Here a count of PALETTE_255 or PALETTE_SIZE also takes this branch, and only
                    // counts below PALETTE_SIZE_MIN are padded.
                    if ((mUsePaletteSize == PALETTE_SIZE) || (mUsePaletteSize >= palletSize)) {
                        if (palletSize < PALETTE_SIZE_MIN) {
                            palletSize = PALETTE_SIZE_MIN;
                        }
                        int[] pallet2 = new int[palletSize];
                        for (int k = 0; k < palletSize; ++k) {
                            pallet2[k] = pallet[k];
                        }
                        AddFrame256Differ(image, palletSize, pallet2, imageW, imageH, mActivity.getDelay(i));
                    } else {
                        if (mUsePaletteSize == PALETTE_MONOCHROME) {
                            AddFrameMonochromeDiffer(image, imageW, imageH, mActivity.getDelay(i));
                        } else {
                            AddFrameNot256Differ(image, imageW, imageH, mActivity.getDelay(i));
                        }
                    }
                }
            }

            // 進捗報告
            publishProgress(i + 1);
        }

        // Close runs on every outcome, including a cancel or a failed decode, before the file is
        // kept or deleted.
        Close();

        if (mError != MAKE_COMPLETE) {
            delete();
        }

        return null;
    }

    // 保存先パス取得
    private String getPath(String fileName) {
        File dir = mActivity.getFilesDir();
        if (!dir.exists()) {
            // mkdir creates only this one directory; its result is not checked.
            dir.mkdir();
        }

        // The GIF goes into the app's private files directory, under the name made by getFileName.
        return new File(dir, fileName).toString();
    }

    static String getFileName() {
        // The counter is advanced before it is read, so the name uses the new count, followed by
        // FILE_NAME_GIF.
        FileNameCount.countUp();
        return FileNameCount.getCount() + FILE_NAME_GIF;
    }
}
