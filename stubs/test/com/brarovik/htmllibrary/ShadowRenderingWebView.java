/*
 * Stand-in for the system WebView's renderer, which Robolectric doesn't have: it lays the page's
 * text out with Html.fromHtml and StaticLayout, draws it on white, and hands the picture listener
 * a new picture on each frame while the view is attached, as a WebView does while a page renders.
 */
package com.brarovik.htmllibrary;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.text.Html;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class ShadowRenderingWebView extends ShadowWebView {

    @RealObject
    private WebView realWebView;
    private WebView.PictureListener pictureListener;
    private StaticLayout layout;
    private boolean rendering;

    @Implementation
    protected void setPictureListener(WebView.PictureListener listener) {
        pictureListener = listener;
    }

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Spanned page = Html.fromHtml(getLastLoadDataWithBaseURL().data, Html.FROM_HTML_MODE_LEGACY);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        layout = StaticLayout.Builder.obtain(page, 0, page.length(), new TextPaint(), width).build();
        reflector(ViewReflector.class, realWebView).setMeasuredDimension(width, layout.getHeight());
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean changed = reflector(ViewReflector.class, realWebView).setFrame(left, top, right, bottom);
        if (!rendering) {
            rendering = true;
            realWebView.post(this::nextFrame);
        }
        return changed;
    }

    private void nextFrame() {
        if (realWebView.isAttachedToWindow()) {
            pictureListener.onNewPicture(realWebView, new Picture());
            realWebView.postDelayed(this::nextFrame, 16);
        }
    }

    @Implementation
    protected int getContentHeight() {
        return layout.getHeight();
    }

    /**
     * Fixed at 1 here, whereas a real WebView reports its current zoom scale.
     */
    @Implementation
    protected float getScale() {
        return 1;
    }

    /**
     * Draws only the text that Html.fromHtml keeps, on white; a real WebView renders the full
     * HTML, including images and styling.
     */
    @Implementation
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        layout.draw(canvas);
    }

    @ForType(View.class)
    interface ViewReflector {

        void setMeasuredDimension(int measuredWidth, int measuredHeight);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
