/*
 * Lets the user pick images from the device's media store, browsing first by directory and then by
 * the images inside one directory, and returns the picked paths in tap order along with a frame
 * delay. DirTask queries every image, reduces the results to one entry per directory and then
 * calls setView to build the grid. Tapping a directory calls setData to load that directory's
 * images, and each later tap toggles a numbered selection. ViewAdapter and ImageLoadTask share the
 * thumbnail cache, the id list and the mMove flag, which stops the background prefetch. add sends
 * the result back to the caller.
 */
package com.selsalia.web.animatedgifmakerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GalleryActivity extends Activity implements Const{


	/**
	 * Appended to a column name to form the query's sort clause, e.g. TITLE + " asc".
	 */
	static final String ASC = " asc";
	static final String DESC = " desc";

	/**
	 * Used both as the cache capacity and as the cap on how many thumbnails ImageLoadTask
	 * prefetches.
	 */
	static final int GALLERY_CACHE_SIZE = 300;
	/**
	 * Bounds the top-left crop of each thumbnail and is the divisor for the display scale in
	 * ViewAdapter.
	 */
	static final int GALLERY_THUMB_SIZE = 96;
	static final int RESOURCE_ID = R.layout.gallery_items;

	/**
	 * Also the next tap number to hand out; checked items hold numbers 0..mCount-1 with no gaps.
	 */
	private int mCount;			// アイテム数

	/**
	 * MODE_DIR shows the directory list, MODE_IMAGE shows the images of one directory.
	 */
	private int						mMode;

	/**
	 * Index of the open directory in the mDir lists; sorting uses it to reload the same directory.
	 */
	private int						mDirIndex;
	/**
	 * Tap order per grid position, meaningful only where mCheck is true.
	 */
	private int[]					mNumber;
	private boolean[]				mCheck;
	/**
	 * Set by getView when a thumbnail cannot be loaded; such items ignore taps and are skipped by
	 * selectAll.
	 */
	private boolean[]				mErrorFile;
	/**
	 * setData sets it to the image count, and onBackPressed resets it to mDirSize; ImageLoadTask
	 * bounds its prefetch with it.
	 */
	private int						mImageSize;						// イメージサイズ
	private int						mColumns;
	private int						mDelay;
	private int						mSort;
	private String					mSortOrder;


	/**
	 * Parallel lists: index i is one directory's path, its last path segment, and the id of the
	 * image shown for it.
	 */
	private List<String>	mDirPathList;
	private List<String>	mDirNameList;
	private List<Long>	mDirImageIDList;
	private int						mDirSize;
	/**
	 * First visible grid position, saved on entering a directory and restored on going back.
	 */
	private int			mDirPosition;


	/**
	 * Keeps ImageLoadTask's loop running; it is cleared before the list is replaced so that a
	 * running prefetch stops.
	 */
	private boolean					mMove;


	private GridView				m_GV_thumb;
	private List<String>			mImagePathList;


	/**
	 * Column into the dialog title and item tables; only DIALOG_SORT is ever assigned.
	 */
	private int						mDialogType;


	/**
	 * Ids in grid order; getView and ImageLoadTask both read thumbnails by position from it.
	 */
	private List<Long>	mImageIDList;

	private ContentResolver			mContentResolver;

	private Context					mContext;

	private TextView				m_TV_title;
	private TextView				m_TV_add;
	private TextView				m_TV_all;
	private TextView				m_TV_sort;
	private TextView				m_TV_delay;

	/**
	 * Created lazily by getView or ImageLoadTask, and dropped by cacheClear.
	 */
	private BitmapCacheLong		mCache;
	private ViewAdapter		mAdapter;


	/**
	 * The UI is built only once DirTask finishes, so no views exist before then.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.gallery_main);

		mContext = this;

		mSort = UserData.loadSort(getApplicationContext());

		new DirTask().execute();
	}


	/**
	 * Any pause ends the activity. When the activity is not already finishing, the result is
	 * canceled with the error flag true, unlike nonFile, which sends false.
	 */
	@Override
	protected void onPause(){

		super.onPause();
		if(!isFinishing()){
			Intent intent = new Intent();
			intent.putExtra(INTENT_GALLERY_ERROR, true);
			setResult(RESULT_CANCELED, intent);
		}
		finish();
	}


	public void openDialog(){

		new AlertDialog.Builder(this).
			setTitle(getDialogTitle()).
			setItems(getDialogItems(), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Picking the current order in the sort dialog does nothing. A new order
					// reloads the open directory from the provider.
					if(mDialogType == DIALOG_SORT && which != mSort){

						// setSort must run before setData, which passes mSortOrder to the query;
						// any current selection is discarded.
						mSort = which;

						UserData.saveSort(mContext, mSort);
						setSort();
						mMove = false;
						mCount = 0;

						mAdapter.clear();
						setData(mDirPathList.get(mDirIndex));
						m_TV_title.setText(mDirNameList.get(mDirIndex));
						setViewImage();
					}
				}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
		}).show();
	}

	/**
	 * Uses the JAPAN row only when the default locale equals Locale.JAPAN; every other locale gets
	 * NOT_JAPAN.
	 */
	private String getDialogTitle(){

		return DIALOG_TITLE_SORT[Locale.getDefault().equals(Locale.JAPAN) ? JAPAN : NOT_JAPAN][mDialogType];
	}

	private CharSequence[] getDialogItems(){

		return DIALOG_ITEMS_SORT[Locale.getDefault().equals(Locale.JAPAN) ? JAPAN : NOT_JAPAN][mDialogType];
	}


	/**
	 * Queries the provider for images whose path starts with the directory, ordered by mSortOrder,
	 * and appends their ids to the adapter.
	 */
	private void setData(String path){

		// The prefix also matches deeper and sibling paths. For /sdcard/DCIM it returns
		// /sdcard/DCIM/a.jpg, /sdcard/DCIM/Camera/b.jpg and /sdcard/DCIM2/c.jpg, and only a.jpg
		// passes the check below.
		String[] param = {path + "%"};

		try(Cursor cursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media._ID,
							MediaStore.Images.Media.DATA},
				MediaStore.Images.Media.DATA + " LIKE ?",
				param,
				mSortOrder
				)){
			mImagePathList = new ArrayList<>();
			mImageIDList = new ArrayList<>();
			mImageSize = 0;
			final int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			while (cursor.moveToNext()) {
				String mediaPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

				// only files directly inside the directory, not in subdirectories
				if((path + "/" + new File(mediaPath).getName()).equalsIgnoreCase(mediaPath)){
					mImagePathList.add(mediaPath);
					long id = cursor.getLong(idColumn);
					mImageIDList.add(id);
					mAdapter.add(id);
					mImageSize++;
				}
			}

			// The per-image arrays are indexed like the grid, so entry i belongs to grid cell i.
			if(mImageSize > 0){

				mCheck = new boolean[mImageSize];
				for(int i = 0; i < mImageSize; i++){
					mCheck[i] = false;
				}
				mNumber = new int[mImageSize];

				mErrorFile = new boolean[mImageSize];
				for(int i = 0; i < mImageSize; i++){
					mErrorFile[i] = false;
				}
			}
		}
	}



	/**
	 * Does nothing while nothing is checked; otherwise it rechecks that the files exist and
	 * returns the paths ordered by tap number.
	 */
	private void add(){

		if(mCount > 0){

			cacheClear();

			for(int i = 0; i < mImageSize; i++){
				if(mCheck[i]){
					// Files deleted since the list was loaded are unchecked, and the later tap
					// numbers close the gap as an uncheck does.
					if(!new File(mImagePathList.get(i)).exists()){
						mCheck[i] = false;
						mCount--;
						for(int c = 0; c < mImageSize; c++){
							if(mCheck[c] && mNumber[c] > mNumber[i]) mNumber[c]--;
						}
					}
				}
			}

			// When every checked file has vanished, the result is canceled without any extras.
			if(mCount <= 0){
				setResult(RESULT_CANCELED);
				finish();
				return;
			}

			// Each path is placed at its tap number: if images 2 and then 0 were tapped,
			// mNumber[2]=0 and mNumber[0]=1, which gives {path2, path0}.
			String[] filePath = new String[mCount];
			for(int i = 0; i < mImageSize; i++){
				if(mCheck[i]){
					filePath[mNumber[i]] = mImagePathList.get(i);
				}
			}

			Intent intent = new Intent();
			intent.putExtra(INTENT_GALLERY_FILE_PATH, filePath);
			intent.putExtra(INTENT_GALLERY_DELAY, mDelay);
			setResult(RESULT_OK, intent);
			finish();
		}
	}


	/**
	 * Discards the previous tap order and numbers the images in grid order, skipping any that
	 * failed to load.
	 */
	private void selectAll(){

		mCount = 0;

		for(int i = 0; i < mImageSize; i++){

			if(mErrorFile[i]) continue;

			mCheck[i] = true;
			mNumber[i] = mCount++;
		}

		mAdapter.notifyDataSetChanged();
	}



	/**
	 * Maps the saved sort choice to an ORDER BY clause; a value matching no case leaves mSortOrder
	 * as it was.
	 */
	private void setSort(){

		switch(mSort){

			case SORT_TITLE_ASC : mSortOrder = MediaStore.MediaColumns.TITLE + ASC;
				break;
			case SORT_TITLE_DESC : mSortOrder = MediaStore.MediaColumns.TITLE + DESC;
				break;
			case SORT_DATE_ASC : mSortOrder = MediaStore.MediaColumns.DATE_MODIFIED + ASC;
				break;
			case SORT_DATE_DESC : mSortOrder = MediaStore.MediaColumns.DATE_MODIFIED + DESC;
				break;
		}
	}


	/**
	 * mMove is set before the task starts so that its loop runs until something clears the flag.
	 */
	public void setViewImage(){

		mMove = true;

		new ImageLoadTask().execute();
	}


	/**
	 * Builds the main screen after DirTask, starting in directory mode, where each cell shows the
	 * first image id kept for its directory; only the delay button is enabled here.
	 */
	private void setView(){

		mCount = 0;
		mMode = MODE_DIR;

		setSort();
		mDelay = UserData.loadDelay(getApplicationContext());

		setContentView(R.layout.activity_gallery_main);
		// The header is added over the content view at full size.
		View header = getLayoutInflater().inflate(R.layout.activity_gallery_directory, null);
		addContentView(header, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		m_TV_title = header.findViewById(R.id.gallery_tv_directory);
		m_TV_title.setText(R.string.directory);

		m_GV_thumb = findViewById(R.id.gallery_gv_thumb);
		m_GV_thumb.setNumColumns(getColumns());

		m_TV_add = findViewById(R.id.gallery_tv_add);
		m_TV_add.setText(MENU_GALLERY_TITLE[Locale.getDefault().equals(Locale.JAPAN) ? JAPAN : NOT_JAPAN][MENU_ADD]);
		m_TV_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				add();
			}
		});

		m_TV_all = findViewById(R.id.gallery_tv_all);
		m_TV_all.setText(MENU_GALLERY_TITLE[Locale.getDefault().equals(Locale.JAPAN) ? JAPAN : NOT_JAPAN][MENU_SELECT_ALL]);
		m_TV_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectAll();
			}
		});

		m_TV_sort = findViewById(R.id.gallery_tv_sort);
		m_TV_sort.setText(MENU_GALLERY_TITLE[Locale.getDefault().equals(Locale.JAPAN) ? JAPAN : NOT_JAPAN][MENU_SORT]);
		m_TV_sort.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialogType = DIALOG_SORT;
				openDialog();
			}
		});

		m_TV_delay = findViewById(R.id.gallery_tv_delay);
		StringBuilder text = new StringBuilder();
		// A delay of zero or less shows only the unit suffix.
		if(mDelay > 0){
			text.append(mDelay);
		}
		text.append(TEXT_VIEW_TIME_MS);
		m_TV_delay.setText(text);
		m_TV_delay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openDelayInput();
			}
		});


		m_TV_add.setEnabled(false);
		m_TV_all.setEnabled(false);
		m_TV_sort.setEnabled(false);
		m_TV_delay.setEnabled(true);

		// A copy is needed because ArrayAdapter uses the list it is given and clear() empties it;
		// onBackPressed rebuilds the directory grid from mDirImageIDList.
		mImageIDList = new ArrayList<>(mDirImageIDList);

		mAdapter = new ViewAdapter(this, mImageIDList);

		// The adapter must be created first: its constructor sets mContentResolver, which
		// ImageLoadTask reads.
		setViewImage();

		setGridView(m_GV_thumb);
	}


	/**
	 * One listener serves both modes: in directory mode a tap opens the directory, and in image
	 * mode it toggles a selection.
	 */
	private void setGridView(GridView gridView){

		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					if(mMode == MODE_DIR){

						mMode = MODE_IMAGE;
						mMove = false;
						mDirPosition = m_GV_thumb.getFirstVisiblePosition();

						mAdapter.clear();
						// Directory cells appear in mDirPathList order, so the tapped position is
						// also the directory index.
						setData(mDirPathList.get(mDirIndex = position));
						m_TV_title.setText(mDirNameList.get(mDirIndex));

						setViewImage();

						m_GV_thumb.setAdapter(mAdapter);
						m_GV_thumb.setSelection(0);
						mAdapter.notifyDataSetChanged();

						m_TV_add.setEnabled(true);
						m_TV_all.setEnabled(true);
						m_TV_sort.setEnabled(true);
						m_TV_delay.setEnabled(true);

					}else{

						if(mErrorFile[position]) return;

						// Unchecking closes the gap. With checked numbers 0, 1 and 2, unchecking 1
						// turns 2 into 1 and mCount goes from 3 to 2, so the next tap gets 2.
						if((mCheck[position] = !mCheck[position])) mNumber[position] = mCount++;
						else{

							int i = mNumber[position];

							for(int c = 0; c < mImageSize; c++){
								if(mCheck[c] && mNumber[c] > i) mNumber[c]--;
							}
							mCount--;
						}
						mAdapter.notifyDataSetChanged();
					}
				}
			});
	}


	/**
	 * Accepts digits only, up to five characters; UserData.checkDelay parses the text.
	 */
	private void openDelayInput(){

		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});

		new AlertDialog.Builder(this).
			setTitle(INPUT_DELAY_TITLE[Locale.getDefault().equals(Locale.JAPAN) ? JAPAN : NOT_JAPAN][INPUT_DELAY_CHANGE_DEFAULT]).
			setMessage(INPUT_DELAY_MSG[Locale.getDefault().equals(Locale.JAPAN) ? JAPAN : NOT_JAPAN]).
			setView(editText).
			setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					int value = UserData.checkDelay(editText.getText().toString());
					// checkDelay signals invalid input with DELAY_ERROR. The value is saved only
					// when it changed.
					if(value != DELAY_ERROR){

						if(mDelay != value){

							UserData.saveDelay(getApplicationContext(), mDelay = value);

							StringBuilder text = new StringBuilder();
							if(mDelay > 0){
								text.append(mDelay);
							}
							text.append(TEXT_VIEW_TIME_MS);
							m_TV_delay.setText(text);
						}
					}
					else Toast.makeText(getApplicationContext(), TOAST_INPUT_ERROR[Locale.getDefault().equals(Locale.JAPAN) ? JAPAN : NOT_JAPAN], Toast.LENGTH_SHORT).show();
				}
			}).
			setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).
			show();
	}


	/**
	 * Stores mColumns, which the ViewAdapter constructor reads, so it must run before the adapter
	 * is built. For example, a 6-inch screen gets 4 columns.
	 */
	private int getColumns(){

		int size = DisplaySize.getInch();
		if(size > 7) mColumns = 5;
		else if(size > 5) mColumns = 4;
		else mColumns = 3;
		return mColumns;
	}


	/**
	 * In directory mode it leaves with the error flag true. In image mode it discards the
	 * selection and restores the directory grid and its scroll position.
	 */
	@Override
	public void onBackPressed(){

		if(mMode == MODE_DIR){
			cacheClear();
			Intent intent = new Intent();
		    intent.putExtra(INTENT_GALLERY_ERROR, true);
		    setResult(RESULT_CANCELED, intent);
			finish();
		}else{

			m_TV_add.setEnabled(false);
			m_TV_all.setEnabled(false);
			m_TV_sort.setEnabled(false);
			m_TV_delay.setEnabled(true);
			mCount = 0;
			mMode = MODE_DIR;
			mMove = false;
			mAdapter.clear();

			mImageSize = mDirSize;
			mImagePathList = null;

			mImageIDList = new ArrayList<>(mDirImageIDList);
			for (long id : mImageIDList) mAdapter.add(id);

			m_TV_title.setText(R.string.directory);
			setViewImage();

			m_GV_thumb.setAdapter(mAdapter);
			m_GV_thumb.setSelection(mDirPosition);
			mAdapter.notifyDataSetChanged();
		}
	}


	/**
	 * Reports a canceled result with the error flag false; it is used when the search finds no
	 * images or is canceled.
	 */
	private void nonFile(){

		Intent intent = new Intent();
	    intent.putExtra(INTENT_GALLERY_ERROR, false);
	    setResult(RESULT_CANCELED, intent);
		finish();
	}


	/**
	 * Stops the prefetch and drops the cache; the next getView or prefetch creates a new one.
	 */
	public void cacheClear(){

		mMove = false;
		mCache = null;
	}


	/**
	 * Grid adapter over image ids, used for both directory cells and image cells.
	 */
	public class ViewAdapter extends ArrayAdapter<Long> {

		private	final int mFontSizeTVNum;
		private final Matrix mMatrix;
		private final LayoutInflater mInflater;

		public ViewAdapter(Context context, List<Long> list) {
			super(context, RESOURCE_ID, list);
			mInflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
			mContentResolver = getContentResolver();
			// Scales a 96-pixel thumbnail to the column width: a 1080-pixel width with 3 columns
			// gives 1080/3 = 360, and 360/96 = 3.75.
			float scale = DisplaySize.getWidth()/mColumns/(float)GALLERY_THUMB_SIZE;
			mMatrix = new Matrix();
			mMatrix.postScale(scale, scale);
			// For the same 1080-pixel width and 3 columns, the number size is 360/4 = 90.
			mFontSizeTVNum = (DisplaySize.getWidth()/mColumns)/(mColumns + 1);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if(mCache == null) mCache = new BitmapCacheLong(GALLERY_CACHE_SIZE);

			if (convertView == null) {

				convertView = mInflater.inflate(RESOURCE_ID, null);
				holder = new ViewHolder();
				holder.iv = convertView.findViewById(R.id.gallery_iv_thumb);
				holder.tvNum = convertView.findViewById(R.id.gallery_tv_num);
				holder.tvNum.setTextSize(mFontSizeTVNum);
				holder.tvDirName = convertView.findViewById(R.id.gallery_tv_dir_name);

				convertView.setTag(holder);

			}else{
				holder = (ViewHolder)convertView.getTag();
			}

			// Positions past the end are returned without being bound.
			if(getCount() <= position) return convertView;

			long id = getItem(position);

			// On a cache miss the micro thumbnail is fetched; if that returns null, the cell is
			// blanked and, in image mode, marked as an error so it cannot be checked.
			if(mCache.get(id) == null){

				Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContentResolver, mImageIDList.get(position), MediaStore.Images.Thumbnails.MICRO_KIND, null);
				if(bitmap == null){
					if(mMode == MODE_IMAGE) mErrorFile[position] = true;
					holder.iv.setImageBitmap(null);
					holder.tvNum.setText(null);
					holder.tvDirName.setText(null);
					return convertView;
				}

				mCache.put(id, bitmap);
				// Takes at most a 96x96 top-left region and scales it by mMatrix to the column
				// width.
				holder.iv.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, Math.min(GALLERY_THUMB_SIZE, bitmap.getWidth()),
						Math.min(GALLERY_THUMB_SIZE, bitmap.getHeight()), mMatrix, true));

			}else{
				holder.iv.setImageBitmap(Bitmap.createBitmap(mCache.get(id), 0, 0,
						Math.min(GALLERY_THUMB_SIZE, mCache.get(id).getWidth()),
						Math.min(GALLERY_THUMB_SIZE, mCache.get(id).getHeight()), mMatrix, true));
			}

			if(mMode == MODE_DIR){
				holder.tvNum.setText(null);
				holder.tvDirName.setText(mDirNameList.get(position));
			}else{
				// Shows the tap number counted from 1.
				holder.tvNum.setText(mCheck[position] ? Integer.valueOf(mNumber[position] + 1).toString() : null);
				holder.tvDirName.setText(null);
			}

			return convertView;
		}

		class ViewHolder{

			ImageView iv;
			TextView tvNum;
			TextView tvDirName;
		}
	}


	/**
	 * Prefetches the first min(mImageSize, 300) thumbnails into the cache. The loop stops when
	 * mMove is cleared or the id list runs short, and any exception ends the prefetch.
	 */
	private class ImageLoadTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params){

			if(mCache == null) mCache = new BitmapCacheLong(GALLERY_CACHE_SIZE);

			Bitmap bitmap;
			int num = mImageSize;
			if(GALLERY_CACHE_SIZE < mImageSize) num = GALLERY_CACHE_SIZE;

			try{
				for(int i = 0; i < num && mImageIDList.size() > i && mMove; i++){

					bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContentResolver, mImageIDList.get(i), MediaStore.Images.Thumbnails.MICRO_KIND, null);
					// cacheClear can null mCache on the main thread while this loop runs.
					if(mCache != null) mCache.put(mImageIDList.get(i), bitmap);

				}

			}catch(Exception e){}

			return null;
		}
	}


	/**
	 * Shows a cancelable progress dialog while every image's directory is collected, then calls
	 * setView if any directory was found or nonFile if none was.
	 */
	private class DirTask extends AsyncTask<Void, Void, Void> implements DialogInterface.OnCancelListener{

		private ProgressDialog	mDialog;
		private boolean			mCheck;

		@Override
		protected void onPreExecute(){
			mDialog = new ProgressDialog(mContext);
			mDialog.setTitle(DIALOG_TITLE_SEARCH[Locale.getDefault().equals(Locale.JAPAN) ? JAPAN : NOT_JAPAN]);
			mDialog.setMessage(DIALOG_MSG_SEARCH[Locale.getDefault().equals(Locale.JAPAN) ? JAPAN : NOT_JAPAN]);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			mDialog.setOnCancelListener(this);
			mDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params){

			mDirPathList = new ArrayList<>();
			mDirNameList = new ArrayList<>();
			mDirImageIDList = new ArrayList<>();
			mDirSize = 0;

			ContentResolver contentResolver = getApplicationContext().getContentResolver();

			try(Cursor cursor = contentResolver.query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Images.Media._ID,
								MediaStore.Images.Media.DATA}, null, null, null
					)){

				final int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);

				while (cursor.moveToNext()) {

					mDirImageIDList.add(cursor.getLong(idColumn));
					String mediaPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					// The directory is everything before the last slash: /sdcard/DCIM/a.jpg gives
					// /sdcard/DCIM.
					mDirPathList.add(mediaPath.substring(0, mediaPath.lastIndexOf("/")));
				}

				// drop consecutive entries of the same directory, keeping the first image id of each
				int size = mDirPathList.size();
				if(size > 0){
					String temp = mDirPathList.get(0);
					// c indexes the shrinking list while i counts the original entries. Tracing
					// [A,A,B,A] gives [A,B,A].
					for(int i = 1, c = 1; i < size; i++){
						if(mDirPathList.get(c).equals(temp)){
							mDirPathList.remove(c);
							mDirImageIDList.remove(c);
						}else{
							temp = mDirPathList.get(c);
							c++;
						}
					}
				}

				for(String path : mDirPathList){
					mDirNameList.add(new File(path).getName());
				}

				mDirSize = mDirPathList.size();
			}
			// This mCheck is the task's own flag, not the activity's selection array.
			if(mDirSize > 0) mCheck = true;
			return null;
		}

		@Override
		protected void onPostExecute(Void result){

			exit();
			if(mCheck) setView();
			else nonFile();
		}

		/**
		 * Backing out of the search cancels the task, closes the dialog and reports that no files
		 * were found.
		 */
		@Override
		public void onCancel(DialogInterface dialog){

			cancel(true);
			mDirSize = 0;
			mCheck = false;
			exit();
			nonFile();
		}

		private void exit(){
			if(mDialog != null) mDialog.dismiss();
		}
	}
}
