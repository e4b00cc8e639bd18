/*
 * Exercises Api against a local MockWebServer that is started before and shut down after each
 * test. getJson sends a GET with a JsonCallback whose handlers store either the parsed object or
 * the IOException in one AtomicReference. await then runs the main looper until that reference is
 * filled. Most tests go through these two helpers, so a result is either the decoded value or an
 * exception. The XML test repeats the pattern with an XmlCallback. The remaining tests call Api's
 * static URL, query, encoding and connectivity helpers directly.
 */
package jp.co.evbelio.android.plushome.lib.v3.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private MockWebServer mServer;

    @Before
    public void setUp() throws IOException {
        mServer = new MockWebServer();
        mServer.start();
    }

    @After
    public void tearDown() throws IOException {
        mServer.shutdown();
    }

    /** Idles the main looper until the callback has answered, for ten seconds at the most. */
    private static Object await(AtomicReference<Object> result) throws InterruptedException {
        // Callbacks arrive through the main looper, so the loop runs it instead of only sleeping.
        // A result still null after 10 seconds fails with "no callback".
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNotNull("no callback", result.get());
        return result.get();
    }

    /** GETs the URL as JSON of the token's type; gives the parsed object or the failure. */
    private <T> Object getJson(String url, Map<String, Object> query, TypeToken<T> token)
            throws InterruptedException {
        final AtomicReference<Object> result = new AtomicReference<>();
        Api.getInstance(mContext).get(url, query, new Api.JsonCallback<T>(token) {
            @Override
            protected void onCompleted(T object) {
                // A successful result must be delivered on the main thread.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                result.set(object);
            }

            @Override
            protected void onFailed(Request request, IOException exception) {
                result.set(exception);
            }
        });
        return await(result);
    }

    /**
     * Gson fills these fields by name from the JSON. This class is both the element type for a
     * list and a target that a non-JSON body fails to parse into.
     */
    static class Item {
        String name;
        int count;
    }

    @Test
    public void getJsonWithQuery() throws Exception {
        mServer.enqueue(new MockResponse().setBody("{\"name\":\"a\"}"));
        Map<String, Object> query = new HashMap<>();
        // A list value must expand to one repeated "ids[]" parameter per element.
        query.put("ids", Arrays.asList(1, 2));
        query.put("q", "a b&c");

        // The URL already carries "page=2", so the extra query must be appended after "&" rather
        // than a second "?".
        Object object = getJson(mServer.url("/list?page=2").toString(), query, new TypeToken<JSONObject>() { });

        assertEquals("a", ((JSONObject) object).getString("name"));
        String path = mServer.takeRequest().getPath();
        assertTrue(path, path.startsWith("/list?page=2&"));
        assertTrue(path, path.contains("ids[]=1&ids[]=2"));
        // Form encoding: the space becomes "+" and the ampersand becomes "%26".
        assertTrue(path, path.contains("q=a+b%26c"));
        // get must leave the caller's map empty, so a map passed in cannot be reused for a later
        // request.
        assertTrue(query.isEmpty());
    }

    @Test
    public void getJsonArrayAndGsonType() throws Exception {
        mServer.enqueue(new MockResponse().setBody("[1,2]"));
        mServer.enqueue(new MockResponse().setBody("[{\"name\":\"x\",\"count\":3}]"));
        String url = mServer.url("/").toString();

        // Both calls hit the same URL; the server answers in the order the responses were queued.
        assertEquals(2, ((JSONArray) getJson(url, null, new TypeToken<JSONArray>() { })).length());
        Item item = (Item) ((List<?>) getJson(url, null, new TypeToken<List<Item>>() { })).get(0);
        assertEquals("x", item.name);
        assertEquals(3, item.count);
    }

    @Test
    public void getFailures() throws Exception {
        // Three queued failures: a 404 status, a non-JSON body read as JSONObject, and a non-JSON
        // body read as Item. Each must reach onFailed as an IOException.
        mServer.enqueue(new MockResponse().setResponseCode(404).setBody("{}"));
        mServer.enqueue(new MockResponse().setBody("not json"));
        mServer.enqueue(new MockResponse().setBody("not json"));
        String url = mServer.url("/").toString();

        assertTrue(getJson(url, null, new TypeToken<JSONObject>() { }) instanceof IOException);
        assertTrue(getJson(url, null, new TypeToken<JSONObject>() { }) instanceof IOException);
        assertTrue(getJson(url, null, new TypeToken<Item>() { }) instanceof IOException);
        mServer.takeRequest();
        // Sequence number 1 means the second request reused the 404 request's connection, which
        // can only happen if the error body was fully released.
        assertEquals("the error body releases its connection", 1, mServer.takeRequest().getSequenceNumber());
        // Once the server is down the connection itself fails, which must also surface as an
        // IOException.
        mServer.shutdown();
        assertTrue(getJson(url, null, new TypeToken<JSONObject>() { }) instanceof IOException);
    }

    @Test
    public void getXml() throws Exception {
        mServer.enqueue(new MockResponse().setBody("<root><item>one</item></root>"));
        final AtomicReference<Object> result = new AtomicReference<>();
        Api.getInstance(mContext).get(mServer.url("/feed").toString(), null, new Api.XmlCallback() {
            @Override
            protected void onCompleted(XmlPullParser parser) {
                try {
                    // The first nextTag moves to <root> and the second to <item>. nextText then
                    // reads "one", giving "item:one".
                    parser.nextTag();
                    parser.nextTag();
                    result.set(parser.getName() + ":" + parser.nextText());
                } catch (Exception exception) {
                    result.set(exception);
                }
            }

            @Override
            protected void onFailed(Request request, IOException exception) {
                result.set(exception);
            }
        });
        assertEquals("item:one", await(result));
    }

    @Test
    public void createUrl() {
        // The boolean picks the scheme: true gives https, false gives http.
        assertEquals("https://example.com/a", Api.createUrl("example.com", "/a", true));
        assertEquals("http://example.com/a", Api.createUrl("example.com", "/a", false));
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void createDefaultQuery() {
        Map<String, Object> query = Api.createDefaultQuery(mContext, "xhdpi");
        assertEquals("JP", query.get("country"));
        assertEquals("ja-JP", query.get("language"));
        assertEquals("xhdpi", query.get("size"));
    }

    @Test
    public void encodeAndDecode() {
        assertEquals("a+b%26c", Api.encode("a b&c"));
        assertEquals("a b&c", Api.decode(Api.encode("a b&c")));
        // Encoding null gives an empty string rather than throwing.
        assertEquals("", Api.encode(null));
        assertEquals("", Api.decode(""));
    }

    @Test
    public void isOnline() {
        // Robolectric starts with a connected active network. Replacing it with a disconnected
        // Wi-Fi network must turn the result to offline.
        assertTrue(Api.isOnline(mContext));
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(Api.isOnline(mContext));
    }
}
