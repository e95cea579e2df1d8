/*
 * Shared static counter: countUp adds one and wraps by COUNT_MAX, so it goes 0, 1, 0; setCount
 * stores any value unchecked.
 */
package com.selsalia.web.animatedgifmakerfree;

/*
 * 広告表示用の共有カウントクラス
 *
 */
public class ADCount {
    static final int COUNT_MAX = 2;
    private static int sCount;

    public static int getCount(){
        return sCount;
    }

    public static void countUp(){
        sCount++;
        sCount %= COUNT_MAX;
    }
    public static void setCount(int count){
        sCount = count;
    }

}
