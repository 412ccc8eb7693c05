/*
 * Reads an HTML file named by the html system property, runs it through PrinterHtmlUtil under
 * Robolectric, and writes the results as PNGs under target. Conversion runs first and printing
 * second. The main looper is advanced until each listener callback has fired, so the two calls
 * never overlap. The printed bitmap is taken from PrinterBitmapUtil.PRINTED and saved next to the
 * converted one for comparison.
 */
package com.brarovik.htmllibrary;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Run with: mvn -B test -Dtest=PrintHtmlExample -Dhtml=FILE */
@RunWith(RobolectricTestRunner.class)
public class PrintHtmlExample {

    /**
     * Set only from the listener callbacks; the polling loops in run read them to tell when each
     * asynchronous call has reported back.
     */
    private Bitmap converted;
    private boolean printed;

    @Test
    public void run() throws IOException {
        // Without -Dhtml, getProperty gives null and Path.of throws a NullPointerException before
        // anything renders; Files.readString decodes the file as UTF-8.
        String html = Files.readString(Path.of(System.getProperty("html")));
        Context context = RuntimeEnvironment.getApplication();
        PrinterHtmlListener listener = new PrinterHtmlListener() {
            @Override
            public void onFinishPrinting(int result) {
                System.out.println("onFinishPrinting result=" + result);
                printed = true;
            }

            @Override
            public void onGet(Bitmap bitmap, int result) {
                System.out.println("onGet result=" + result + " bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
                converted = bitmap;
            }
        };
        PrintHtmlInterface printer = new PrinterHtmlUtil();

        // Each idleFor advances the paused main looper's clock by 16 ms and runs the tasks that
        // fall due, which is how the rendering frames and the callback get to run.
        printer.convert2Image(context, html, listener);
        while (converted == null) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
        printer.printHTML(context, html, listener);
        while (!printed) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));

        // PRINTED is static and is not cleared here, so index 0 is the first bitmap printed in
        // this JVM, which is this run's print when the example runs on its own.
        Bitmap paper = PrinterBitmapUtil.PRINTED.get(0);
        System.out.println("printed " + paper.getWidth() + "x" + paper.getHeight());
        save(converted, "target/converted.png");
        save(paper, "target/printed.png");
    }

    private static void save(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The quality argument of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + new File(path).getAbsolutePath());
    }
}
