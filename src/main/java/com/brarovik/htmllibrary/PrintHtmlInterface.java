package com.brarovik.htmllibrary;

import android.content.Context;

public interface PrintHtmlInterface {

    /** Renders the HTML and prints it 384 dots wide; the listener hears onFinishPrinting. */
    void printHTML(Context context, String htmlContent, PrinterHtmlListener listener);

    /** Renders the HTML and hands the listener the page as a Bitmap through onGet. */
    void convert2Image(Context context, String htmlContent, PrinterHtmlListener listener);
}
