/*
 * Keeps display width, height and an inch value in static fields shared process-wide; each getter
 * returns 0 until its setter runs.
 */
package com.selsalia.web.animatedgifmakerfree;

/*
 * ディスプレイサイズを保持するクラス
 *
 */
public class DisplaySize {
    private static int sWidth;
    private static int sHeight;
    private static int sIn;

    public static int getWidth(){
        return sWidth;
    }
    public static int getHeight(){
        return sHeight;
    }
    public static void setSize(int w, int h){
        sWidth = w;
        sHeight = h;
    }
    public static int getInch(){
        return sIn;
    }
    public static void setInch(int in){
        sIn = in;
    }
}
