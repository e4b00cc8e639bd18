/*
 * Static helpers that choose an Android API by the running SDK level, so views, activities and
 * displays are handled the same way on old and new releases. The teardown helpers detach drawables
 * from their views and destroy WebViews; unbindDrawableWithAllViews walks a view tree recursively
 * and reuses setBackground to clear backgrounds. The display helpers fill or return Point sizes,
 * and hasNavigationBarOnDisplay compares the full screen size from the private getRealSize with
 * the size the app may use. The bar-height helpers look up system dimension resources by name.
 */
package jp.co.evbelio.android.plushome.lib.v3.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.evbelio.android.plushome.lib.v3.R;

/**
 * 互換性を保つVIEWに関する処理
 */
public final class ViewCompat {

    /**
     * コンストラクタ
     */
    private ViewCompat() {

    }

    /**
     * VIEWのBackgroundDrawableを設定
     *
     * @param view     VIEW
     * @param drawable 設定するDrawable
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings("deprecation")
    public static void setBackground(@NonNull View view, @Nullable Drawable drawable) {
        // setBackground exists only from JELLY_BEAN; older releases fall back to the deprecated
        // setBackgroundDrawable with the same drawable, and a null drawable clears the background
        // either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Activityが破棄されたかどうか取得
     *
     * @param activity Activity
     * @return Activityがnullか、破棄されていればtrue
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @SuppressWarnings("checkstyle:FinalParameters")
    public static boolean isDestroyed(@Nullable Activity activity) {
        // A null activity counts as destroyed. Before JELLY_BEAN_MR1, isDestroyed cannot be
        // called, so a non-null activity is then always reported as not destroyed.
        return (activity == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()));
    }

    /**
     * Viewを再帰的にBinderからDrawableの解放を行う。
     *
     * @param view VIEW
     */
    @SuppressWarnings({"deprecation", "checkstyle:FinalParameters"})
    public static void unbindDrawableWithAllViews(@Nullable View view) {
        if (view == null) {
            return;
        }

        // Clearing the callback stops the drawable from calling back into this view. A
        // FloatingActionButton keeps its background drawable in place, and only that drawable's
        // callback is cleared.
        Drawable background = view.getBackground();
        if (background != null) {
            background.setCallback(null);
            if (!(view instanceof FloatingActionButton)) {
                setBackground(view, null);
            }
        }

        // The three branches exclude each other, so a view is handled as a container, a TextView
        // or an ImageView, and never as more than one. Containers are recursed into child by
        // child.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int index = 0; index < viewGroup.getChildCount(); index++) {
                View child = viewGroup.getChildAt(index);
                if (child != null) {
                    unbindDrawableWithAllViews(child);
                }
            }
        } else if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            // getCompoundDrawables returns the four positions (left, top, right, bottom), and any
            // of them may be null. Each non-null drawable is detached before all four positions
            // are cleared.
            Drawable[] drawables = textView.getCompoundDrawables();
            if (drawables.length > 0) {
                for (Drawable compundDrawable : drawables) {
                    if (compundDrawable != null) {
                        compundDrawable.setCallback(null);
                    }
                }
                textView.setCompoundDrawables(null, null, null, null);
            }
        } else if (view instanceof ImageView) {
            // Only the main image drawable is handled here, because the ImageView's background was
            // already cleared above.
            final ImageView imageView = (ImageView) view;
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                drawable.setCallback(null);
                imageView.setImageDrawable(null);
            }
        }
    }

    /**
     * WebViewを破棄する
     *
     * @param webView WebView
     */
    @SuppressWarnings("checkstyle:FinalParameters")
    public static void destroyWebView(@Nullable WebView webView) {
        if (webView == null) {
            return;
        }

        // Loading is stopped and the view is detached from its parent before destroy is called.
        // Any Throwable is logged and swallowed, so a step that throws skips the steps after it
        // without reaching the caller. A parent that is not a ViewGroup makes the cast throw, and
        // that is caught the same way.
        try {
            webView.stopLoading();
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
        } catch (Throwable exception) {
            Log.e(ViewCompat.class.getSimpleName(), exception.toString());
        }
    }

    /**
     * ディスプレイのサイズを取得
     *
     * @param display ディスプレイ
     * @return ディスプレイのサイズ
     */
    @NonNull
    public static Point getSize(@NonNull Display display) {
        // A fresh Point is passed to the two-argument overload, so both overloads report the same
        // SDK-dependent size.
        Point size = new Point();
        getSize(display, size);
        return size;
    }

    /**
     * ディスプレイのサイズを取得
     *
     * @param display ディスプレイ
     * @param size    サイズ
     */
    @SuppressWarnings("deprecation")
    public static void getSize(@NonNull Display display, @NonNull Point size) {
        // From JELLY_BEAN_MR1 the real display size is used. On JELLY_BEAN the largest size from
        // getCurrentSizeRange is written into size, and the smallest goes into a throwaway Point.
        // From HONEYCOMB getSize is used, and older releases use the deprecated width and height
        // getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            display.getCurrentSizeRange(new Point(), size);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
    }

    /**
     * ディスプレイのサイズの範囲を取得
     *
     * @param display ディスプレイ
     * @return ディスプレイのサイズの範囲(最小, 最大)
     */
    @SuppressWarnings("deprecation")
    @NonNull
    public static Pair<Point, Point> getSizeRange(@NonNull Display display) {
        // Only the JELLY_BEAN path gives two different ends. Every other path copies one size into
        // a separate Point for the maximum, so the caller can change one end without changing the
        // other. Example: on JELLY_BEAN_MR1 with a real size of 1080x1920, the pair is (1080x1920,
        // 1080x1920).
        Point sizeMin = new Point();
        Point sizeMax;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(sizeMin);
            sizeMax = new Point(sizeMin);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            sizeMax = new Point();
            display.getCurrentSizeRange(sizeMin, sizeMax);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            display.getSize(sizeMin);
            sizeMax = new Point(sizeMin);
        } else {
            sizeMin.x = display.getWidth();
            sizeMin.y = display.getHeight();
            sizeMax = new Point(sizeMin);
        }
        return new Pair<>(sizeMin, sizeMax);
    }

    /**
     * ステータスバーの高さを取得
     *
     * @param resources Resources
     * @return ステータスバーの高さ
     */
    @SuppressWarnings("checkstyle:FinalParameters")
    public static int getStatusBarHeight(@NonNull Resources resources) {
        int result = 0;
        // The platform's status_bar_height dimen is looked up by name, and an identifier of 0
        // means it is absent. In that case the library's own default dimen is used, so the result
        // is always a pixel size taken from one of the two.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId == 0) {
            result = resources.getDimensionPixelSize(R.dimen.status_bar_height_default);
        } else {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * ナビゲーションバーの高さを取得
     *
     * @param resources Resources
     * @return ナビゲーションバーの高さ
     */
    @SuppressWarnings("checkstyle:FinalParameters")
    public static int getNavigationBarHeight(@NonNull Resources resources) {
        int result = 0;

        // Unlike the status bar, a missing navigation_bar_height dimen yields 0 rather than a
        // default. This method does not check whether a bar is actually shown;
        // hasNavigationBarOnDisplay does that.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId == 0) {
            result = 0;
        } else {
            result = resources.getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * ナビゲーションバーを持つかどうか
     *
     * @param display ディスプレイ情報
     * @return ナビゲーションバーを持つ端末の場合true
     */
    @SuppressWarnings("checkstyle:FinalParameters")
    public static boolean hasNavigationBarOnDisplay(@NonNull Display display) {
        // screenSize is the full size from getRealSize, and displaySize is the area the app may
        // use. A bar is assumed when either dimension of the app area is smaller: 1080x1794
        // against 1080x1920 returns true. Before KITKAT both values come from getSize, so they
        // match and the result is false.
        Point screenSize = new Point();
        getRealSize(display, screenSize);

        Point displaySize = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            display.getSize(displaySize);
        } else {
            displaySize.x = display.getWidth();
            displaySize.y = display.getHeight();
        }
        return (displaySize.x < screenSize.x || displaySize.y < screenSize.y);
    }

    /**
     * ディスプレイの表示領域を取得
     *
     * @param display ディスプレイ
     * @param size    取得したサイズの格納先
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({"NewApi", "SupportAnnotationUsage"})
    private static void getRealSize(@NonNull Display display, @NonNull Point size) {
        // The real size is read only from KITKAT onward, and below that the size the app may use
        // is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(size);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
    }
}
