/*
 * Robolectric tests for PrinterHtmlUtil. Each test starts a conversion or print, then lets render
 * pump the main looper so the page lays out and the callbacks fire. It then checks the result
 * codes and bitmaps the listener got, what reached PrinterBitmapUtil.PRINTED, and the AlertDialog
 * that hosted the WebView. The listener appends every code from both callbacks to one list, so the
 * order of the callbacks is checked as well.
 */
package com.brarovik.htmllibrary;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.WindowManager;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrinterHtmlUtilTest {

    private static final String HTML = "<h1>Receipt</h1><p>Tea 1.50</p><p>Cake 2.00</p><p>Total 3.50</p>";

    private final PrintHtmlInterface printer = new PrinterHtmlUtil();
    private final List<Integer> results = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();
    /**
     * When true, onGet throws only after it has recorded a success, code 3, which drives the path
     * where a failing listener is told again.
     */
    private boolean throwOnConverted;
    private final PrinterHtmlListener listener = new PrinterHtmlListener() {
        @Override
        public void onFinishPrinting(int result) {
            results.add(result);
        }

        @Override
        public void onGet(Bitmap bitmap, int result) {
            results.add(result);
            bitmaps.add(bitmap);
            if (throwOnConverted && result == 3) throw new IllegalStateException("listener failed");
        }
    };

    @Before
    public void clearPrinter() {
        // PRINTED is a static list shared by every test in the JVM; without this, an earlier
        // test's prints would change the size checks.
        PrinterBitmapUtil.PRINTED.clear();
    }

    /** Lets the page render for 20 frames and gives the dialog that hosted it. */
    private static AlertDialog render() {
        // Twenty steps of 16 ms give 320 ms of looper time, which runs the frames the WebView
        // posts every 16 ms while it is attached.
        for (int i = 0; i < 20; i++) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void convert2ImageHandsOverTheWholePageAndClosesTheDialog() {
        printer.convert2Image(RuntimeEnvironment.getApplication(), HTML, listener);
        AlertDialog dialog = render();
        // The dialog's content view is the WebView that laid out the page, so its size is the
        // reference for the bitmap checks.
        WebView webView = (WebView) shadowOf(dialog).getView();
        assertEquals(List.of(3), results);
        assertEquals(webView.getWidth(), bitmaps.get(0).getWidth());
        assertEquals(webView.getContentHeight(), bitmaps.get(0).getHeight());
        assertFalse(dialog.isShowing());
        assertTrue(PrinterBitmapUtil.PRINTED.isEmpty());
    }

    @Test
    public void printHTMLPrintsThePage384WideAndClosesTheDialog() {
        printer.printHTML(RuntimeEnvironment.getApplication(), HTML, listener);
        AlertDialog dialog = render();
        WebView webView = (WebView) shadowOf(dialog).getView();
        assertEquals(List.of(1), results);
        assertEquals(1, PrinterBitmapUtil.PRINTED.size());
        Bitmap printed = PrinterBitmapUtil.PRINTED.get(0);
        assertEquals(384, printed.getWidth());
        // The height scales by the same factor as the width: a page 300 high on a 480-wide view
        // gives round(300 × 384 / 480) = 240.
        assertEquals(Math.round(webView.getContentHeight() * 384f / webView.getWidth()), printed.getHeight());
        // The context is the Application, not an Activity, so the dialog is expected as an
        // application overlay window.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.getWindow().getAttributes().type);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aNullListenerStillPrints() {
        printer.printHTML(RuntimeEnvironment.getApplication(), HTML, null);
        render();

        assertEquals(1, PrinterBitmapUtil.PRINTED.size());
    }

    @Test
    public void aListenerThatFailsOnTheBitmapGetsItAgainAsFailed() {
        throwOnConverted = true;
        printer.convert2Image(RuntimeEnvironment.getApplication(), HTML, listener);
        render();

        // The success comes first, and the listener's exception is followed by a second onGet with
        // code 2; assertSame shows both calls got the same Bitmap object.
        assertEquals(List.of(3, 2), results);
        assertSame(bitmaps.get(0), bitmaps.get(1));
    }
}
