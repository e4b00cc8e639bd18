/*
 * Checks ViewCompat's view, activity, web view, display and resource helpers against Robolectric
 * objects. Two helpers build inputs. resourcesWithoutPlatformBars copies the application's
 * resources but makes every identifier lookup fail. display configures the default display's
 * app-area and real-screen sizes through its shadow. The bar-height test compares ViewCompat
 * against the platform dimensions and against the fallbacks used when those dimensions are
 * missing. Display tests rely on the gap between app and real sizes.
 */
package jp.co.evbelio.android.plushome.lib.v3.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ViewCompatTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Resources with no platform status or navigation bar dimension. */
    @SuppressWarnings("deprecation")
    private Resources resourcesWithoutPlatformBars() {
        Resources resources = mContext.getResources();
        // The anonymous subclass keeps the same assets, metrics and configuration, so only
        // getIdentifier differs. Returning 0, the "not found" id, makes any lookup of a platform
        // dimension fail.
        return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String defType, String defPackage) {
                return 0;
            }
        };
    }

    /** The default display, with an app area and a real screen of the given sizes. */
    private static Display display(int width, int height, int realWidth, int realHeight) {
        // Every call reconfigures the same default display, so a test calling this twice sees the
        // second set of sizes after the second call.
        Display display = ShadowDisplay.getDefaultDisplay();
        ShadowDisplay shadow = shadowOf(display);
        shadow.setWidth(width);
        shadow.setHeight(height);
        shadow.setRealWidth(realWidth);
        shadow.setRealHeight(realHeight);
        return display;
    }

    @Test
    public void setBackgroundSetsAndClears() {
        TextView view = new TextView(mContext);
        Drawable drawable = new ColorDrawable(0xff00ff00);
        ViewCompat.setBackground(view, drawable);
        assertSame(drawable, view.getBackground());
        // Passing null must clear the background rather than being ignored.
        ViewCompat.setBackground(view, null);
        assertNull(view.getBackground());
    }

    @Test
    public void isDestroyed() {
        // A null activity counts as destroyed.
        assertTrue(ViewCompat.isDestroyed(null));
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        assertFalse(ViewCompat.isDestroyed(controller.get()));
        // The same activity instance must flip to destroyed once its lifecycle reaches destroy.
        controller.destroy();
        assertTrue(ViewCompat.isDestroyed(controller.get()));
    }

    @Test
    public void unbindDrawableWithAllViewsWalksTheTree() {
        FrameLayout root = new FrameLayout(mContext);
        Drawable rootBackground = new ColorDrawable(0xff000000);
        root.setBackground(rootBackground);
        FloatingActionButton button = new FloatingActionButton(mContext);
        Drawable buttonBackground = new ColorDrawable(0xffff0000);
        button.setBackground(buttonBackground);
        TextView text = new TextView(mContext);
        Drawable left = new ColorDrawable(0xff0000ff);
        // setCompoundDrawables keeps the drawable's own bounds, so they are given here before the
        // drawable is attached.
        left.setBounds(0, 0, 1, 1);
        text.setCompoundDrawables(left, null, null, null);
        ImageView image = new ImageView(mContext);
        Drawable picture = new ColorDrawable(0xffffff00);
        image.setImageDrawable(picture);
        root.addView(button);
        root.addView(text);
        root.addView(image);

        ViewCompat.unbindDrawableWithAllViews(root);
        // The second call checks that a null root is accepted without throwing.
        ViewCompat.unbindDrawableWithAllViews(null);

        assertNull(root.getBackground());
        assertNull(rootBackground.getCallback());
        // Unlike the root, the button keeps its background; only the drawable's callback is
        // cleared.
        assertSame(buttonBackground, button.getBackground());
        assertNull(buttonBackground.getCallback());
        assertNull(text.getCompoundDrawables()[0]);
        assertNull(left.getCallback());
        assertNull(image.getDrawable());
        assertNull(picture.getCallback());
    }

    @Test
    public void destroyWebViewRemovesDestroysAndNeverThrows() {
        ViewCompat.destroyWebView(null);

        FrameLayout parent = new FrameLayout(mContext);
        WebView webView = new WebView(mContext);
        parent.addView(webView);
        ViewCompat.destroyWebView(webView);
        // destroyWebView must also detach the view from its parent, leaving the parent with no
        // children.
        assertEquals(0, parent.getChildCount());
        assertTrue(shadowOf(webView).wasDestroyCalled());

        // A stopLoading that throws checks that destroyWebView catches the error. It must log the
        // error at ERROR level under the tag "ViewCompat", with the exception message, instead of
        // propagating it.
        WebView failing = new WebView(mContext) {
            @Override
            public void stopLoading() {
                throw new IllegalStateException("broken");
            }
        };
        ViewCompat.destroyWebView(failing);
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("ViewCompat").get(0);
        assertEquals(Log.ERROR, item.type);
        assertTrue(item.msg.contains("broken"));
    }

    @Test
    public void getSizeAndSizeRange() {
        // The app area is 480x752 inside a 480x800 screen. getSize must report the real 480x800,
        // and both ends of the size range must equal it.
        Display display = display(480, 752, 480, 800);
        Point size = ViewCompat.getSize(display);
        assertEquals(new Point(480, 800), size);
        Pair<Point, Point> range = ViewCompat.getSizeRange(display);
        assertEquals(size, range.first);
        assertEquals(size, range.second);
    }

    @Test
    public void barHeights() {
        Resources resources = mContext.getResources();
        // The expected heights are read straight from the platform's own dimension resources.
        int statusId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int navigationId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        assertEquals(resources.getDimensionPixelSize(statusId), ViewCompat.getStatusBarHeight(resources));
        assertEquals(resources.getDimensionPixelSize(navigationId), ViewCompat.getNavigationBarHeight(resources));

        Resources bare = resourcesWithoutPlatformBars();
        // With no identifiers found, the status bar falls back to 24 and the navigation bar to 0.
        assertEquals(24, ViewCompat.getStatusBarHeight(bare));
        assertEquals(0, ViewCompat.getNavigationBarHeight(bare));
    }

    @Test
    public void hasNavigationBarOnDisplay() {
        // Equal app and real sizes mean no navigation bar. An app height of 752 against a real 800
        // (48 pixels short) counts as one.
        assertFalse(ViewCompat.hasNavigationBarOnDisplay(display(480, 800, 480, 800)));
        assertTrue(ViewCompat.hasNavigationBarOnDisplay(display(480, 752, 480, 800)));
    }
}
