/*
 * Plays the video whose path comes in the launching intent, lets the user type start and end
 * seconds and pick a resize option, then hands these to the caller through setResult and closes.
 * onCreate reads the clip length to prefill the end field and wires the resize text to a picker
 * dialog and the OK text to decide. decide validates the input and finishes, and onDestroy stops
 * playback.
 */
package com.selsalia.web.animatedgifmakerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.IOException;
import java.util.Locale;

/*
***** 動画のプレビューと切り出し範囲・リサイズの指定
*/
public class VideoPreviewActivity extends Activity implements Const
{
	private VideoView m_VV_video;
	private EditText m_ET_start;
	private EditText m_ET_end;
	private TextView m_TV_resize;

	private int mResizeIndex;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_preview_main);

		String path = getIntent().getStringExtra(INTENT_KEY_VIDEO_PATH);

		// 動画の長さ(秒、切り上げ)を終了秒の初期値にする
		long time = 0;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(path);
			// The duration metadata is in milliseconds; dividing by 1000.0 and rounding up turns
			// 2500 into 3, so the prefilled end covers the whole clip. Any failure here, such as a
			// missing duration string, leaves time at 0.
			time = (long)Math.ceil(Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000.0);
		}
		catch(Exception e)
		{
		}
		// Release sits in its own try so that it still runs when reading the metadata failed.
		try
		{
			retriever.release();
		}
		catch(IOException e)
		{
		}

		m_VV_video = findViewById(R.id.video_preview_vv_video);
		m_VV_video.setVideoPath(path);
		m_VV_video.start();

		m_ET_start = findViewById(R.id.video_preview_et_start);
		m_ET_start.setText(String.valueOf(0));
		m_ET_end = findViewById(R.id.video_preview_et_end);
		m_ET_end.setText(String.valueOf(time));

		// リサイズ: 初期値はオフ (RESIZE_LIST[0] = RESIZE_OFF)
		mResizeIndex = 0;
		m_TV_resize = findViewById(R.id.video_preview_tv_resize);
		m_TV_resize.setText(DIALOG_RESIZE_ITEM[getLanguage()][mResizeIndex]);
		m_TV_resize.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openResizeMenu();
			}
		});

		TextView ok = findViewById(R.id.video_preview_tv_ok);
		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				decide();
			}
		});
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		m_VV_video.stopPlayback();
	}


	private void openResizeMenu()
	{
		new AlertDialog.Builder(this)
			.setItems(DIALOG_RESIZE_ITEM[getLanguage()], new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int item)
				{
					mResizeIndex = item;
					m_TV_resize.setText(DIALOG_RESIZE_ITEM[getLanguage()][mResizeIndex]);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}


	/**
	 * 開始秒 < 終了秒の整数なら結果を返して閉じる。それ以外は入力エラー
	 */
	private void decide()
	{
		long start;
		long end;
		try
		{
			start = Long.parseLong(m_ET_start.getText().toString());
			end = Long.parseLong(m_ET_end.getText().toString());
		}
		catch(NumberFormatException e)
		{
			start = INTENT_KEY_VIDEO_ERROR;
			end = INTENT_KEY_VIDEO_ERROR;
		}

		// The sentinel marks text that did not parse. Start must be strictly below end, so 5 and 5
		// is refused with a toast and the activity stays open.
		if(INTENT_KEY_VIDEO_ERROR == start || start >= end)
		{
			Toast.makeText(this, TOAST_INPUT_ERROR[getLanguage()], Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent();
		intent.putExtra(INTENT_KEY_VIDEO_START, start);
		intent.putExtra(INTENT_KEY_VIDEO_END, end);
		intent.putExtra(INTENT_KEY_VIDEO_RESIZE, RESIZE_LIST[mResizeIndex]);
		setResult(RESULT_OK, intent);
		finish();
	}


	private int getLanguage()
	{
		// Only an exact ja_JP default locale picks the Japanese texts; plain "ja" or Japanese with
		// another country falls to NOT_JAPAN.
		return Locale.getDefault().equals(Locale.JAPAN) ? JAPAN : NOT_JAPAN;
	}
}
