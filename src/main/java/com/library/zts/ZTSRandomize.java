/*
 * Random helpers built on Math.random: uniform picks from an array or an index range, and rnd, a
 * rounded bell-shaped value centred on schwerpunkt.
 */
package com.library.zts;

public class ZTSRandomize {


    public static int arrayGetRandom(int[] array) {
        // Math.random is below 1, so the index runs from 0 to length-1. An empty array throws.
        return array[(int )(Math.random() *  array.length)];
    }

    public static <T> T arrayGetRandom(T[] array) {
        return array[(int )(Math.random() *  array.length)];
    }

    // returns a int from 0 - (length-1)
    public static int getRandomItemOfSize0Based(int length) {
        return  (int) (Math.random() * length);
    }



    /* RND Functions */

    public long rnd(double schwerpunkt, double streuung) {
        return Math.round(rnd_snd() * streuung + schwerpunkt);
    }

    public long rndBordered(double schwerpunkt, double streuung, long borderMin, long borderMax) {
        long ret = rnd(schwerpunkt, streuung);

        if (ret > borderMax) {
            ret = borderMax;
        }
        if (ret < borderMin) {
            ret = borderMin;
        }
        return ret;
    }

    public double rnd_snd()
    {
        // Sums three uniforms from [-1,1), giving range (-3,3), mean 0 and variance 1.
        return (Math.random()*2-1) + (Math.random()*2-1) + (Math.random()*2-1);
    }


}
