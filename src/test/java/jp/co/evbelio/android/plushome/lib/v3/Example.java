/*
 * Drives the library under Robolectric the way an application would. It first prints what
 * ViewCompat reports about the default display and the bar sizes, then whether Api sees a network,
 * a default query and a built URL. Only when the example.url system property is set does it issue
 * a GET through Api. The callback's two handlers both set mDone, and the test method polls that
 * flag while running the main looper so the callback can be delivered.
 */
package jp.co.evbelio.android.plushome.lib.v3;

import android.content.Context;
import android.content.res.Resources;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.Map;

import jp.co.evbelio.android.plushome.lib.v3.util.ViewCompat;
import jp.co.evbelio.android.plushome.lib.v3.web.Api;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The library used as an app would, under Robolectric:
 * {@code mvn -B test -Dtest=Example [-Dexample.url=URL]}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** Whether the GET has answered. */
    private boolean mDone;

    @Test
    @SuppressWarnings("deprecation")
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Resources resources = context.getResources();
        System.out.println("display size: " + ViewCompat.getSize(display));
        System.out.println("display size range: " + ViewCompat.getSizeRange(display));
        System.out.println("status bar height: " + ViewCompat.getStatusBarHeight(resources));
        System.out.println("navigation bar height: " + ViewCompat.getNavigationBarHeight(resources));
        System.out.println("navigation bar shown: " + ViewCompat.hasNavigationBarOnDisplay(display));
        System.out.println("online: " + Api.isOnline(context));

        // "xhdpi" is passed through as the query's size value.
        Map<String, Object> query = Api.createDefaultQuery(context, "xhdpi");
        System.out.println("default query: " + query);
        System.out.println("url: " + Api.createUrl("example.com", "/api/items", true));

        // Without the property the run ends here, so the printing part also works with no server
        // to reach.
        String url = System.getProperty("example.url");
        if (url == null) {
            return;
        }
        // The anonymous TypeToken subclass fixes JSONObject as the type the callback's body is
        // parsed into.
        Api.getInstance(context).get(url, query, new Api.JsonCallback<JSONObject>(new TypeToken<JSONObject>() { }) {
            @Override
            protected void onCompleted(JSONObject object) {
                System.out.println("fetched: " + object);
                mDone = true;
            }

            @Override
            protected void onFailed(Request request, IOException exception) {
                System.out.println("failed: " + request.urlString() + " " + exception);
                mDone = true;
            }
        });
        // Each pass runs the main looper's pending work, where the callback is delivered, then
        // sleeps 10 ms. It gives up after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!mDone && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // A timeout is only printed; it does not fail the test.
        System.out.println(mDone ? "done" : "no answer in 30 s");
    }
}
