/*
 * Holds one frame's pixel width, height, image Uri and delay behind plain getters and setters, all
 * starting at 0 or null.
 */
package com.selsalia.web.animatedgifmakerfree;

import android.net.Uri;

/*
 * ファイルデータクラス
 *
 */
public class FileDataList {
    private int mWidth;
    private int mHeight;
    private Uri mPath;
    private int mDelay;

    public FileDataList(){}

    /**
     * Copies field by field from the source, which must be non-null; the Uri object is shared by
     * reference, and later setters on either object leave the other unchanged.
     */
    public FileDataList(FileDataList fileData){
        setWidth(fileData.getWidth());
        setHeight(fileData.getHeight());
        setPath(fileData.getPath());
        setDelay(fileData.getDelay());
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public Uri getPath() {
        return mPath;
    }

    public void setPath(Uri path) {
        this.mPath = path;
    }

    public int getDelay() {
        return mDelay;
    }

    public void setDelay(int delay) {
        this.mDelay = delay;
    }
}
