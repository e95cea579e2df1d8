/*
 * Static counter cycling 0 through 9: each countUp adds one and wraps 9 to 0.
 */
package com.selsalia.web.animatedgifmakerfree;

/*
 * ファイル番号管理のため、カウントクラス
 *
 */
public class FileNameCount {
    static final int COUNT_MAX = 10;
    private static int sCount = 0;

    public static int getCount(){
        return sCount;
    }

    public static void countUp(){
        sCount++;
        sCount %= COUNT_MAX;
    }
}
