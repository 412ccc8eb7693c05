/*
 * Renders an HTML string in a WebView inside an invisible dialog, snapshots the page to a bitmap,
 * then either scales it for PrinterBitmapUtil to print or passes the bitmap to a listener. Each
 * public interface call builds a new instance whose constructor creates and shows the dialog
 * before the HTML is loaded. A picture listener starts the capture, and notifyResult turns the
 * outcome into listener callbacks. The dialog is dismissed once capture finishes, and startTime is
 * shared across these steps only for timing logs.
 */
package com.brarovik.htmllibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

public class PrinterHtmlUtil implements PrintHtmlInterface {

    private static final String TAG = "PrinterHtmlUtil";
    private static final String VERSION = "PrinterHtmlUtil-V1.0.1";
    private WebView mWebView;
    private PrinterHtmlListener mListener;
    private AlertDialog mDialog;

    /**
     * Set when a print or conversion starts and read by the elapsed-time logs.
     */
    long startTime;

    /**
     * Creates no WebView or dialog; the working instance is built inside printHTML or
     * convert2Image.
     */
    public PrinterHtmlUtil() {
    }

    /**
     * Order matters: slow drawing is enabled before any WebView exists, and the dialog must exist
     * before configureDialogWindow changes its window.
     */
    private PrinterHtmlUtil(Context context, PrinterHtmlListener listener) {
        this.mListener = listener;
        enableSlowDrawIfNeeded();
        initWebView(context);
        configureDialogWindow();

        Log.d(TAG, "VERSION="+VERSION);
    }

    private static void enableSlowDrawIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Without whole-document drawing, newer WebViews draw only the visible area, so parts
            // of the captured page beyond it could come out empty.
            WebView.enableSlowWholeDocumentDraw();
        }
    }

    private void printFromHtml(String htmlContent){
        startTime = System.currentTimeMillis();
        loadHtmlAndCapture(htmlContent, true);
    }

    private void convertFromHtml(String htmlContent){
        startTime = System.currentTimeMillis();
        loadHtmlAndCapture(htmlContent, false);
    }

    private void loadHtmlAndCapture(final String htmlContent, final boolean isPrint){
        try {
            mWebView.setPictureListener(new WebView.PictureListener() {
                // Belongs to this one load, so the count starts at zero for each job.
                private int pictureCount = 0;

                @Override
                public void onNewPicture(WebView view, Picture picture) {
                    Log.d(TAG, "view:setPictureListener" + view.getWidth() + " ---- " + view.getContentHeight());
                    // The page is captured when the third picture arrives
                    if (pictureCount == 2) {
                        Log.d(TAG, "onNewPicture Time " + (System.currentTimeMillis() - startTime) + " ms");
                        // The count keeps rising, so later pictures never trigger another capture.
                        drawAndPrint(view, isPrint);
                    }
                    pictureCount++;
                }
            });
            mWebView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawAndPrint(WebView view, boolean isPrint) {
        long wvDrawStart = System.currentTimeMillis();
        // Content height is in CSS pixels and is multiplied by the scale to get bitmap rows; for
        // example, a height of 1000 at scale 1.5 gives 1500 rows.
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), (int)(view.getContentHeight()*view.getScale()), Bitmap.Config.RGB_565);
        view.draw(new Canvas(bmp));
        // Fits the width to 384 pixels and keeps the aspect ratio; for example, width 1080 gives
        // about 0.356, so 1500 rows become about 533.
        float scale = 384f / bmp.getWidth();

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Log.d(TAG, "bmpReady = " + (System.currentTimeMillis() - wvDrawStart));
        if(isPrint){
            try {
                long resizeStart = System.currentTimeMillis();
                // Filtering is on, which smooths the downscaled output.
                Bitmap resizeBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),bmp.getHeight(), matrix, true);
                Log.d(TAG, "bmp resizeEnd = " + (System.currentTimeMillis() - resizeStart));

                Log.d(TAG, "bitmap width =" + resizeBitmap.getWidth() + "bitmapHeight = " + resizeBitmap.getHeight());
                PrinterBitmapUtil.printBitmap(resizeBitmap, 0, 0, true);
                Log.d(TAG, "printBitmapEnd,use time " + (System.currentTimeMillis() - startTime) + " ms");
                notifyResult(1, null);
            } catch (Exception e) {
                e.printStackTrace();
                notifyResult(0, null);
            } finally {
                view.clearHistory();
                // Runs on success and on failure, so the invisible dialog never stays open after a
                // print attempt.
                mDialog.dismiss();
            }
            // Because of this return, only the conversion path reaches the timing log at the end.
            return;
        } else {
            try {
                view.clearHistory();
                // Conversion returns the full-size, unscaled bitmap; if the listener throws, it is
                // called again with code 2 and the same bitmap.
                notifyResult(3, bmp);

            } catch (Exception e) {
                notifyResult(2, bmp);
            } finally {
                mDialog.dismiss();
            }
        }
        Log.d(TAG, "only wvDraw use time " + (System.currentTimeMillis() - wvDrawStart) + " ms");

    }

    // 0: print failed, 1: print succeeded, 2: conversion failed, 3: conversion succeeded
    private void notifyResult(int result, Bitmap bmp) {
        // Without a listener the result is silently dropped.
        if (mListener == null) return;

        switch (result) {
            case 0:
                mListener.onFinishPrinting(0);
                break;
            case 1:
                mListener.onFinishPrinting(1);
                break;
            case 2:
                mListener.onGet(bmp, 2);
                break;
            case 3:
                mListener.onGet(bmp, 3);
                break;
            case 4:
                mListener.onFinishPrinting(4);
                break;
            default:
                break;
        }
    }

    private void initWebView(Context context) {
        mWebView = new WebView(context);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mDialog = new AlertDialog.Builder(context).create();
        mDialog.setView(mWebView);
        // The overlay window type lets the dialog be shown from a non-activity context.
        if (!(context instanceof Activity)) {
            mDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        // Showing the dialog attaches and lays out the WebView, so getWidth is non-zero at
        // capture; a zero width would make createBitmap throw.
        mDialog.show();
    }

    private void configureDialogWindow() {
        WindowManager.LayoutParams layoutParams = mDialog.getWindow().getAttributes();
        // A window alpha of zero hides the dialog while the WebView still renders, and a dim
        // amount of zero stops FLAG_DIM_BEHIND from darkening the screen.
        layoutParams.alpha = 0.0F;
        layoutParams.dimAmount = 0.0F;
        mDialog.getWindow().setAttributes(layoutParams);
        mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    public void printHTML(Context context, String htmlContent, PrinterHtmlListener listener) {

        // A separate instance per call keeps the WebView, dialog and listener apart for each job;
        // this receiver's own fields stay unused.
        PrinterHtmlUtil printerHtmlUtil = new PrinterHtmlUtil(context,listener);
        printerHtmlUtil.printFromHtml(htmlContent);
    }

    @Override
    public void convert2Image(Context context, String htmlContent, PrinterHtmlListener listener) {

        PrinterHtmlUtil printerHtmlUtil = new PrinterHtmlUtil(context,listener);
        printerHtmlUtil.convertFromHtml(htmlContent);
    }
}
