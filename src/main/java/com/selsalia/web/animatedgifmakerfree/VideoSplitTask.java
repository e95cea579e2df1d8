/*
 * Extracts frames from the video whose path is the first execute argument, between a start and an
 * end time in seconds, and saves each readable frame that differs from the last saved one as a
 * JPEG in the app's private files directory. onPreExecute shows a cancelable progress dialog.
 * doInBackground steps through the range at the video's frame interval, updates that dialog
 * through handler, and sizes every frame from a decision made on the first saved one.
 * onPostExecute shares the covered time span among the saved paths as integer delays and passes
 * them to MainActivity, or resets its UI on failure. The context passed to the constructor must be
 * a MainActivity, because it is cast to one.
 */
package com.selsalia.web.animatedgifmakerfree;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/*
***** 動画を連番画像に変換
*/
public class VideoSplitTask extends AsyncTask<String, Boolean, Boolean> implements Const, DialogInterface.OnCancelListener 
{
	// 変数定義
	private Context mContext;
	private MainActivity mActivity;

	private ProgressDialog mDialog;
	/**
	 * Range bounds arrive in seconds and are converted in place to microseconds inside
	 * doInBackground.
	 */
	private long mStart;
	private long mEnd;
	private int mResize;
	private String[] mFilePathList;
	/**
	 * Earliest and latest loop time, in milliseconds, of a saved frame. Their difference is the
	 * total delay shared out in onPostExecute.
	 */
	private float mFirst;
	private float mFinish;
	private int mWidth;
	private int mHeight;
	/**
	 * Progress text written on the worker thread and shown in the dialog by handler.
	 */
	private String mCount;

	public VideoSplitTask(Context context, long start, long end, int resize) 
	{
		mContext = context;
		mActivity = (MainActivity)mContext;

		mStart = start;
		mEnd = end;
		mResize = resize;

		// A caller value of RESIZE_OFF becomes a 1000-pixel limit, because inside the frame loop
		// RESIZE_OFF means no scaling.
		if(RESIZE_OFF == mResize)
		{
			mResize = 1000;
		}
	}


	@Override
	protected void onPreExecute() 
	{
		mDialog = new ProgressDialog(mContext);
		int index = NOT_JAPAN;
		if(true == Locale.getDefault().equals(Locale.JAPAN))
		{
			index = JAPAN;
		}
		mDialog.setTitle(TITLE_PROCESS[index]);
		mDialog.setMessage(".........");
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(true);
		mDialog.setOnCancelListener(this);
		mDialog.show();
	}


	@Override
	protected Boolean doInBackground(String... param)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(param[0]);
		}
		catch(Exception e)
		{
			try { retriever.release(); } catch(IOException e2) { }
			return false;
		}

		List<String> filePathList = new ArrayList<String>();
		// Both metadata keys must be present; a missing one is reported like an unreadable video.
		long duration;
		int frameCount;
		try
		{
			duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			frameCount = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
		}
		catch(NumberFormatException e)
		{
			try { retriever.release(); } catch(IOException e2) { }
			return false;
		}
		// Milliseconds per frame, floored at 16.7. Example: 10000 ms over 300 frames gives 33.3
		// ms, so intervalRatio is 30 and a 2 to 5 second range gives frameTotal 90.
		float interval = duration / (float)frameCount;
		if(16.7F > interval)
		{
			interval = 16.7F;
		}
		float intervalRatio = 1000 / interval;
		int frameTotal = (int)((mEnd - mStart) * intervalRatio);
		// getFrameAtTime takes microseconds, so seconds are scaled by a million and the duration
		// in milliseconds by a thousand. The end is then clipped to the video length.
		mStart = mStart * 1000 * 1000;
		mEnd = mEnd * 1000 * 1000;
		if(duration * 1000 < mEnd)
		{
			mEnd = duration * 1000;
		}

		Date dateObj = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddkkmmss");
		String date = dateFormat.format(dateObj);

		// Sentinels: mFirst starts above any loop time and mFinish below zero, so the first saved
		// frame sets both.
		mFirst = mEnd + 1000000;
		mFinish = -1;
		float checkTime = 0;
		int index = 1;
		int count = 0;
		Matrix matrix = null;
		Bitmap resizeBitmap = null;
		Bitmap beforBitmap = null;
		// count only caps the number of steps. The loop really stops on the time check against
		// mEnd, or on cancellation, which empties the list so nothing is returned.
		for(; count < frameCount; count++)
		{
			if(true == isCancelled())
			{
				filePathList.clear();
				break;
			}

			long timeUs = mStart + (long)(checkTime * 1000);
			if(mEnd < timeUs) break;
			mCount = count + " / " + frameTotal;
			handler.sendEmptyMessage(0);
			// checkTime advances before the frame is fetched, so the times recorded in mFirst and
			// mFinish sit one interval past the frame's offset. Only their difference is used.
			checkTime += interval;

			Bitmap tempBitmap = null;
			try 
			{
				tempBitmap = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
			} 
			catch(Exception e)
			{
			}
			// 取得できないフレームと直前と同じフレームは保存しない
			if(null == tempBitmap || (1 != index && tempBitmap.sameAs(beforBitmap)))
			{
				resizeBitmap = tempBitmap;
				continue;
			}
			if(checkTime < mFirst)
			{
				mFirst = checkTime;
			}
			if(checkTime > mFinish)
			{
				mFinish = checkTime;
			}
			// Scale is decided once, from the first saved frame. If that frame already fits,
			// mResize becomes RESIZE_OFF and every later frame is stored at full size.
			if(1 == index && RESIZE_OFF != mResize)
			{
				// リサイズの倍率を取得
				int bitW = tempBitmap.getWidth();
				int bitH = tempBitmap.getHeight();
				float ratio = 1;
				if(bitW > mResize || bitH > mResize)
				{
					if(bitW > bitH)
					{
						// Scales by the longer side. Example: 1920x1080 with a limit of 1000 gives
						// ratio 0.52, about 1000x562. The same matrix is reused for every later
						// frame.
						ratio = mResize / (float)bitW;
					}
					else
					{
						ratio = mResize / (float)bitH;
					}
					matrix = new Matrix();
					matrix.postScale(ratio, ratio);
				}
				else
				{
					mResize = RESIZE_OFF;
				}
			}
			if(RESIZE_OFF != mResize)
			{
				resizeBitmap = Bitmap.createBitmap(tempBitmap,
						 					       0,
						 					       0,
						 					       tempBitmap.getWidth(),
						 					       tempBitmap.getHeight(),
						 					       matrix,
						 					       true);
			}
			else
			{
				resizeBitmap = tempBitmap;
			}
			// The size of the first saved frame is reported for every frame.
			if(1 == index)
			{
				mWidth = resizeBitmap.getWidth();
				mHeight = resizeBitmap.getHeight();
			}

			// Name is the task's timestamp plus a six-digit index such as 000001. index also
			// advances when a write fails, so the numbering can have gaps.
			StringBuilder builder = new StringBuilder(date);
			builder.append(String.format("%1$06d", index));
			index++;
			String fileName = builder.toString();
			String path = getPath(fileName);
			FileOutputStream outStream = null;
			boolean isErrorFlag = false;
			try 
			{
				// openFileOutput writes into the same files directory that getPath resolves, so
				// the stored path names this file.
				outStream = mActivity.openFileOutput(fileName, Context.MODE_PRIVATE);
				resizeBitmap.compress(Bitmap.CompressFormat.JPEG, VIDEO_QUALITY_DEFAULT, outStream);
			} 
			catch(IOException e1)
			{
				isErrorFlag = true;
			}
			if(null != outStream)
			{
				try
				{
					outStream.close();
				} 
				catch(IOException e)
				{
				}
			}
			if(false == isErrorFlag)
			{
				filePathList.add(path);
			}

			// Only frames that reach here become the base for the duplicate check, including
			// frames whose write failed.
			beforBitmap = tempBitmap;
		}
		if(null != resizeBitmap)
		{
			resizeBitmap.recycle();
		}
		if(null != beforBitmap)
		{
			beforBitmap.recycle();
		}
		try { retriever.release(); } catch(IOException e) { }
		// Success needs at least one written frame.
		if(1 <= filePathList.size())
		{
			mFilePathList = new String[filePathList.size()];
			int index2 = 0;
			Iterator<String> itr = filePathList.iterator();
			while(itr.hasNext())
			{
				mFilePathList[index2++] = itr.next();
			}
			return true;
		}

		return false;
	}


	/**
	 * コルーチン終了処理
	 *
	 * @param isSuccess 処理の可否
	 */
	@Override
	protected void onPostExecute(Boolean isSuccess)
	{
		if(true == isSuccess)
		{
			// Span between the first and last saved frame, in milliseconds divided by 10, so in
			// hundredths of a second.
			float range = (mFinish - mFirst) / 10;
			double num = range / mFilePathList.length;
			int i = (int)num;
			// Each frame gets the integer share i, plus one when the running sum of fractions
			// reaches a new integer. Example: a span of 35 over 10 frames gives 3.5, so the delays
			// are 3,4,3,4 and so on, totalling 35.
			double fraction = num - i;
			double retention = fraction;
			int beforBaseDelay = 0;
			for(String filePath : mFilePathList)
			{
				Uri addFileUri = Uri.fromFile(new File(filePath));

				int baseDelay = i;
				// 端数の累積が次の整数に達したら1加算
				if((int)retention > beforBaseDelay)
				{
					baseDelay += 1;
					beforBaseDelay = (int)retention;
				}
				retention += fraction;
				// A zero delay is raised to 1, as when a single saved frame leaves a span of 0.
				if(0 == baseDelay)
				{
					baseDelay += 1;
				}
				mActivity.addItems(addFileUri, mWidth, mHeight, baseDelay);
			}

			mActivity.refresh();
		}
		else
		{
			mActivity.resetImageView();
			mActivity.showButton(true);

			int index = NOT_JAPAN;
			if(true == Locale.getDefault().equals(Locale.JAPAN))
			{
				index = JAPAN;
			}
			Toast.makeText(mContext.getApplicationContext(),
					   	   TOAST_VIDEO_FILE_ERROR[index],
					   	   Toast.LENGTH_SHORT).show();
		}
		exit();
	}


	/**
	 * コルーチンキャンセル時
	 *
	 * @param dialog ダイアログ
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		// cancel(true) interrupts the worker. AsyncTask then calls onCancelled instead of
		// onPostExecute, so the UI reset has to happen here.
		cancel(true);
		exit();

		mActivity.showButton(true);
		mActivity.resetImageView();

		int index = NOT_JAPAN;
		if(true == Locale.getDefault().equals(Locale.JAPAN))
		{
			index = JAPAN;
		}
		Toast.makeText(mContext,
					   TOAST_CANCEL[index],
					   Toast.LENGTH_SHORT).show();
	}


	/**
	 * 終了処理
	 */
	private void exit()
	{
		if(null != mDialog)
		{
			mDialog.dismiss();
		}
	}


	/**
	 * Builds the absolute path of a file in the app's private files directory, creating the
	 * directory if it is absent.
	 */
	private String getPath(String fileName)
	{
		// 画像配置先
		File dirPath = mActivity.getFilesDir();

		// 画像配置先が無ければ生成
		if(false == dirPath.exists())
		{
			dirPath.mkdir();
		}

		return (new File(dirPath, fileName)).toString();
	}


	// ダイアログの進捗表示を更新
    private Handler handler = new Handler()
    {
        // Handler() binds to the looper of the thread that built the task, so setMessage runs
        // there while doInBackground only sends empty messages.
        @Override
        public void handleMessage(Message msg)
        {
        	mDialog.setMessage(mCount);
        }
    };
}
