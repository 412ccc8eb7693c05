/*
 * Stand-in for the device's 384-dot thermal printer, which can't be had here: it "prints" by
 * keeping each bitmap it is given, in order, so a caller can read what went on paper.
 */
package com.brarovik.htmllibrary;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class PrinterBitmapUtil {

    public static final List<Bitmap> PRINTED = new ArrayList<>();

    public static void printBitmap(Bitmap bitmap, int left, int top, boolean cut) {
        PRINTED.add(bitmap);
    }
}
