/*
 * Registers files in the MediaStore image table on a background thread: doInBackground walks only
 * the first String array passed to execute and calls scan for each path. scan builds a row with
 * the GIF MIME type, the file name as title and display name, the full path, and the current time
 * in seconds, then inserts it through the context's ContentResolver.
 */
package com.selsalia.web.animatedgifmakerfree;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.File;

/*
ファイルをメディアスキャンするクラス
*/
public class FileScan extends AsyncTask<String[], Void, Void> {
    private Context mContext;
    public FileScan(Context context){
        mContext = context;
    }

    @Override
    protected Void doInBackground(String[]... path) {
        for(String s: path[0]){
            scan(s);
        }
        return null;
    }

    public void scan(String filePath){
        String name = new File(filePath).getName();
        ContentValues values = new ContentValues();
        ContentResolver resolver = mContext.getContentResolver();
        values.put(MediaStore.Images.Media.MIME_TYPE, Const.FILE_MIME_GIF);
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.DATA, filePath);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
}
