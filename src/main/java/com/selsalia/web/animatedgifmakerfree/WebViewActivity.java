/*
 * Previews a generated GIF in a WebView, shows its resolution, frame count, duration and file size
 * from the intent extras, and lets the user copy the GIF into a gif folder under the public
 * Pictures directory. The preview is a bundled HTML asset chosen by orientation and by the
 * FileNameCount number. The file to copy is that number plus FILE_NAME_GIF in the app's files
 * directory, and it is deleted when the activity is destroyed. When ADCount is zero, the save
 * label is wired to a rewarded ad and saving happens only after the reward is earned; otherwise a
 * tap saves directly. Each successful save increments ADCount and persists it through UserData.
 */
package com.selsalia.web.animatedgifmakerfree;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
***** プレビュー作成
*/
public class WebViewActivity extends Activity implements Const
{
	/**
	 * Held so the anonymous click listener can pass the activity to RewardedAd.show.
	 */
	private WebViewActivity mActivity;

	private WebView m_WV_preview;
	private ImageButton m_IB_reload;
	private TextView m_TV_AD;

	// 定数定義
	static final String URL_HTML = ".html";
	/**
	 * Asset prefixes. onCreate appends the FileNameCount number and .html, giving for example
	 * vertical3.html.
	 */
	static final String URL_VERTICAL = "file:///android_asset/vertical";
	static final String URL_HORIZON = "file:///android_asset/horizon";

	// RewardedAdクラス変数
	private RewardedAd mRewardedAd;

	// リワード広告ID
	static final String AD_ID = "ca-app-pub-0000000000000000/0000000000";

	// 保存用GIFファイル名
	private File mFilePath;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_main);

		// 広告表示用にActivityを保持
		mActivity = this;

		// RewardedAd広告をレイアウトから取得
		m_TV_AD = findViewById(R.id.web_view_tv_ad);

		// RewardedAd広告の表示
		if(ADCount.getCount() == 0) 
		{
			setAD();
		} 
		else 
		{
			int index = NOT_JAPAN;
			if(true == Locale.getDefault().equals(Locale.JAPAN))
			{
				index = JAPAN;
			}
			m_TV_AD.setText(IMAGE_SAVE[index]);

			// 保存ボタン
			m_TV_AD.setOnClickListener(new View.OnClickListener() 
	        {
	            @Override
	            public void onClick(View v) 
	            {
	            	save();
	            }
	        });

			m_TV_AD.setVisibility(View.VISIBLE);
		}

		Intent intent = getIntent();
		// Missing extras default to 0, except the frame count, which defaults to 1.
		int sourceWidth = intent.getIntExtra(INTENT_KEY_WEB_VIEW_WIDTH, 0);
		int sourceHeight = intent.getIntExtra(INTENT_KEY_WEB_VIEW_HEIGHT, 0);
		int frameSize = intent.getIntExtra(INTENT_KEY_WEB_VIEW_FRAME_SIZE, 1);
		int time = intent.getIntExtra(INTENT_KEY_WEB_VIEW_ANIMATED_TIME, 0);
		int fileSize = intent.getIntExtra(INTENT_KEY_WEB_VIEW_FILE_SIZE, 0);

	    // WebViewを取得
	    m_WV_preview = findViewById(R.id.web_view_wv_preview);

	    // キャッシュをクリア
	    m_WV_preview.clearCache(true);

		// プレビュー画面
		String url = null;
		// Equal sides pick the horizontal page.
		if(sourceWidth < sourceHeight)
		{
			url = URL_VERTICAL;
		}
		else
		{
			url = URL_HORIZON;
		}
		StringBuilder builder = new StringBuilder(url);
		int number = FileNameCount.getCount();
		builder.append(number);
		builder.append(URL_HTML);
	    m_WV_preview.loadUrl(builder.toString());

		// GIFの解像度
	    TextView tv = findViewById(R.id.web_view_tv_resolution);
		String text = sourceWidth + TEXT_VIEW_RESOLUTION + sourceHeight;
		tv.setText(text);

		// フレーム数
		tv = findViewById(R.id.web_view_tv_frame_size);
		int index = NOT_JAPAN;
		if(true == Locale.getDefault().equals(Locale.JAPAN))
		{
			index = JAPAN;
		}
		text = frameSize + TEXT_VIEW_FRAME_SIZE[index];
		tv.setText(text);

		// アニメーションの時間
		tv = findViewById(R.id.web_view_tv_animated_time);
		index = NOT_JAPAN;
		if(true == Locale.getDefault().equals(Locale.JAPAN))
		{
			index = JAPAN;
		}
		// time is in hundredths of a second, so 250 shows as 2.50.
		builder = new StringBuilder(String.format("%.2f", time / 100.0F));
		builder.append(TEXT_VIEW_ANIMATED_TIME[index]);
		text = builder.toString();
		tv.setText(text);

		// ファイルサイズ
		tv = findViewById(R.id.web_view_tv_file_size);
		// fileSize divided by 1000 with two truncated decimals: 12345 shows as 12.34.
		text = (fileSize / 1000) + "." + String.format("%02d", (fileSize % 1000) / 10) + TEXT_VIEW_FILE_SIZE;
		tv.setText(text);

		// プレビュー再生ボタン
		m_IB_reload = findViewById(R.id.web_view_ib_reload);
		m_IB_reload.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_WV_preview.reload();
			}
		});

	    // 保存用GIFファイル先を取得
		number  = FileNameCount.getCount();
		// FileNameCount is read again here, and the GIF is looked up by that number in the app's
		// files directory.
		mFilePath = new File(getFilesDir(), number + FILE_NAME_GIF);

		// スクリーンの点灯状態を維持
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}


	@Override
	protected void onPause()
	{
		super.onPause();
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
	    
	    // WebViewを破棄
	    if(null != m_WV_preview)
	    {
	    	m_WV_preview.stopLoading();
			m_WV_preview.removeAllViews();
			m_WV_preview.destroy();
			m_WV_preview = null;
	    }

	    // 保存用GIFファイルを削除
	    delete();

		// スクリーンの点灯状態を解除
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}


	/**
	 * 保存用GIFファイルを削除
	 */
	private void delete()
	{
		if(true == mFilePath.exists())
		{
			mFilePath.delete();
		}
	}


	/**
	 * 保存処理
	 */
	private void save()
	{
		// 現在時刻の取得
		Date dateObj = new Date();
		// The quoted .gif is literal, so the name is the timestamp followed by .gif. The kk
		// pattern gives hours 1 to 24.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddkkmmss'.gif'");

		// フルパスファイル名
		File filePath = getFile(dateFormat.format(dateObj));

		// ファイル保存
		// Both channels are closed on every path. A failed copy stops here, so nothing is
		// scanned, toasted as saved or counted.
		try(FileChannel inFileChannel = new FileInputStream(mFilePath).getChannel();
	        FileChannel outFileChannel = new FileOutputStream(filePath).getChannel())
		{
	        // Copies from offset 0 for the input's full size.
	        inFileChannel.transferTo(0, inFileChannel.size(), outFileChannel);
		} 
		catch(IOException e)
		{
			int index = Locale.getDefault().equals(Locale.JAPAN) ? JAPAN : NOT_JAPAN;
			Toast.makeText(getApplicationContext(), DIALOG_MSG_FILE_CREATE_ERROR[index], Toast.LENGTH_SHORT).show();
			return;
		}

		// 保存先パス
		String fpath = filePath.toString();
		// メディアライブラリを更新
		scan(fpath);

		Toast.makeText(getApplicationContext(), fpath, Toast.LENGTH_SHORT).show();

		// 広告回数の更新
		ADCount.countUp();

		// 広告回数の更新をローカル保存
		UserData.saveAD(this, ADCount.getCount());
	}


	/**
	 * フルパスファイル名を取得
	 */
	private File getFile(String fileName)
	{
		// 画像配置先
		File dirPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gif");

		// 画像配置先が無ければ生成
		if(false == dirPath.exists())
		{
			dirPath.mkdir();
		}

		return (new File(dirPath, fileName));
	}


	/**
	 * メディアライブラリを更新
	 */
	private void scan(String filePath)
    {
		// Registers the copy with MediaStore by inserting a row that holds its path in DATA and
		// its modification time in seconds.
		ContentValues values = new ContentValues();
		ContentResolver contentResolver = getContentResolver();
		String fileName = new File(filePath).getName();

		values.put(Media.MIME_TYPE, FILE_MIME_GIF); // 重要
		values.put(Media.TITLE, fileName);
		values.put(Media.DISPLAY_NAME, fileName);
		values.put(Media.DATA, filePath);
		values.put(Media.DATE_MODIFIED, System.currentTimeMillis() / 1000); // 重要

		contentResolver.insert(Media.EXTERNAL_CONTENT_URI, values); // 重要
    }


	// AD作成
	private RewardedAd createAndLoadRewardedAd() 
	{
		// Returns at once. Loading finishes asynchronously, and the load callback reveals the save
		// label.
		RewardedAd rewardedAd = new RewardedAd(this, AD_ID);
		RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() 
		{
			@Override
			public void onRewardedAdLoaded() 
			{
				m_TV_AD.setVisibility(View.VISIBLE);
			}

			@Override
			public void onRewardedAdFailedToLoad(int errorCode) 
			{
				// Ad failed to load.
			}
		};
		rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
		return rewardedAd;
	}


	private void setAD() 
	{
		mRewardedAd = createAndLoadRewardedAd();

		// 保存ボタン
		m_TV_AD.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Taps before the ad has loaded do nothing.
				if (mRewardedAd.isLoaded()) 
				{
					RewardedAdCallback adCallback = new RewardedAdCallback() 
					{
						@Override
						public void onRewardedAdOpened() 
						{
							// Ad opened.
						}

						@Override
						public void onRewardedAdClosed() 
						{
							// Ad closed.
							m_TV_AD.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onUserEarnedReward(RewardItem reward) 
						{
							// The GIF is saved only after the reward is earned. Hiding the label
							// afterwards stops a second save through the same ad.
							save();
							m_TV_AD.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onRewardedAdFailedToShow(int errorCode) 
						{
							// Ad failed to display.
							m_TV_AD.setVisibility(View.INVISIBLE);
						}
					};
					mRewardedAd.show(mActivity, adCallback);
				}
			}
		});
	}
}
