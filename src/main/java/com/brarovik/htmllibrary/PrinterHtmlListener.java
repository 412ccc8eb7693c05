package com.brarovik.htmllibrary;

import android.graphics.Bitmap;

public interface PrinterHtmlListener {

    /** result 0: print failed, 1: print succeeded. */
    void onFinishPrinting(int result);

    /** result 2: conversion failed, 3: conversion succeeded. */
    void onGet(Bitmap bitmap, int result);
}
