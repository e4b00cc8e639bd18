/*
 * Runs HTTP GET requests through one shared OkHttp client and delivers the results on the main
 * thread. getInstance lazily creates the single instance with fixed timeouts. get appends the
 * query map to the URL through addParametersToUrl, which empties the map, and then enqueues the
 * call. Responses pass through the private Callback base, which turns non-2xx or bodyless replies
 * into failures, reads the body on the network thread, and then posts onCompleted or onFailed to
 * the main looper. JsonCallback and XmlCallback parse that body and send parse errors down the
 * same failure path.
 */
package jp.co.evbelio.android.plushome.lib.v3.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.evbelio.android.plushome.lib.v3.util.Localizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Webアクセスを行う
 */
public final class Api {

    /**
     * クエリの国指定のキーワード
     */
    private static final String QUERY_COUNTRY = "country";

    /**
     * クエリの言語指定のキーワード
     */
    private static final String QUERY_LANGUAGE = "language";

    /**
     * クエリの画像サイズ指定のキーワード
     */
    private static final String QUERY_SIZE = "size";

    /**
     * Httpsプロトコルの識別子
     */
    private static final String HTTPS_PROTOCOL = "https://";

    /**
     * Httpプロトコルの識別子
     */
    private static final String HTTP_PROTOCOL = "http://";

    //////////////////////////////////////////////////
    // インスタンス変数
    //////////////////////////////////////////////////

    /**
     * OKHttpクライアント
     */
    @NonNull
    private final OkHttpClient mClient;

    /**
     * シングルトンなApiクラスのインスタンス
     */
    @Nullable
    private static Api sInstance;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    private Api(@NonNull Context context) {
        mClient = new OkHttpClient();

        // The connect timeout is 15 seconds and the read and write timeouts are 20 seconds each.
        // They are set once and apply to every request made through this instance.
        mClient.setConnectTimeout(15, TimeUnit.SECONDS);
        mClient.setReadTimeout(20, TimeUnit.SECONDS);
        mClient.setWriteTimeout(20, TimeUnit.SECONDS);
    }

    /**
     * [シングルトン] Apiのインスタンス取得
     *
     * @param context アプリケーションのコンテキスト
     * @return Apiクラスインスタンス
     */
    @SuppressWarnings("checkstyle:FinalParameters")
    @NonNull
    public static Api getInstance(@NonNull Context context) {
        // The instance is created on the first call and reused afterwards, so the context passed
        // to later calls has no effect.
        if (sInstance == null) {
            sInstance = new Api(context);
        }
        return sInstance;
    }

    //////////////////////////////////////////////////
    // パブリックメソッド
    //////////////////////////////////////////////////

    /**
     * GETリクエストの実行
     *
     * @param url      リクエストのURL
     * @param query    リクエストのクエリ文字列(GETの場合)
     * @param callback 結果を受け取るコールバック
     */
    public void get(@NonNull String url, @Nullable Map<String, Object> query,
                    @NonNull Callback callback) {
        // The query map is consumed here: addParametersToUrl clears it, so a map passed in is
        // empty after this call. enqueue runs the request asynchronously, and OkHttp calls the
        // callback's onResponse or onFailure on its worker thread.
        String urlString = addParametersToUrl(url, query);
        Request request = new Request.Builder().url(urlString).get().build();
        mClient.newCall(request).enqueue(callback);
    }

    /**
     * URL文字列を作成
     *
     * @param domain ドメイン
     * @param path   パス
     * @param ssl    https接続するかどうか
     * @return URL
     */
    @SuppressWarnings("checkstyle:FinalParameters")
    @NonNull
    public static String createUrl(@NonNull String domain, @NonNull String path, boolean ssl) {
        String protocol = ssl ? HTTPS_PROTOCOL : HTTP_PROTOCOL;
        return protocol.concat(domain).concat(path);
    }

    /**
     * 言語設定および国、画像サイズを指定するクエリパラメータの生成
     *
     * @param context   コンテキスト
     * @param imageSize アイコン画像のサイズ
     * @return クエリパラメータのマップ
     */
    @SuppressWarnings("checkstyle:FinalParameters")
    @NonNull
    public static Map<String, Object> createDefaultQuery(@NonNull Context context,
                                                         @NonNull String imageSize) {
        // The keys are country, language and size. The values are turned into text with toString
        // only later, when addParametersToUrl builds the URL.
        Map<String, Object> query = new HashMap<>();
        query.put(QUERY_COUNTRY, Localizer.getCountryCode(context));
        query.put(QUERY_LANGUAGE, Localizer.getLanguageCodeWithCountry(context));
        query.put(QUERY_SIZE, imageSize);
        return query;
    }

    /**
     * URLエンコード処理
     *
     * @param original エンコードするキーワード
     * @return エンコードされたキーワード
     */
    @SuppressWarnings("checkstyle:FinalParameters")
    @NonNull
    public static String encode(@Nullable CharSequence original) {
        // Null and empty input both give an empty string. UTF-8 form encoding turns spaces into
        // '+' and reserved characters into %XX, so "a b&c" becomes "a+b%26c". If the charset were
        // rejected, the text would be returned unencoded.
        if (TextUtils.isEmpty(original)) {
            return "";
        }

        String result;
        try {
            result = URLEncoder.encode(original.toString(), "utf-8");
        } catch (UnsupportedEncodingException exception) {
            result = original.toString();
        }
        return result;
    }

    /**
     * URLデコード処理
     *
     * @param original デコードするキーワード
     * @return デコードされたキーワード
     */
    @SuppressWarnings("checkstyle:FinalParameters")
    @NonNull
    public static String decode(@Nullable CharSequence original) {
        // This reverses encode: "a+b%26c" gives "a b&c". Null or empty input yields an empty
        // string. A malformed % escape makes URLDecoder throw IllegalArgumentException, which is
        // not caught here.
        if (TextUtils.isEmpty(original)) {
            return "";
        }

        String result;
        try {
            result = URLDecoder.decode(original.toString(), "utf-8");
        } catch (UnsupportedEncodingException exception) {
            result = original.toString();
        }
        return result;
    }

    /**
     * オンライン状態かどうかを取得
     *
     * @param context コンテキスト
     * @return アクティブなネットワークが利用可能で接続されていればtrue
     */
    public static boolean isOnline(@NonNull Context context) {
        boolean result = false;
        // If getSystemService returns null, the device is reported as offline. Otherwise the
        // active network must exist, be available and be connected.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            result = (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected());
        }
        return result;
    }

    //////////////////////////////////////////////////
    // プライベートメソッド
    //////////////////////////////////////////////////

    /**
     * URLにクエリ文字列を追加する
     *
     * @param url   URL文字列
     * @param query クエリパラメータ(追加後にクリアされる)
     * @return クエリ文字列が追加されたURL
     */
    @SuppressWarnings("checkstyle:FinalParameters")
    @NonNull
    private String addParametersToUrl(@NonNull String url, @Nullable Map<String, Object> query) {
        // A null or empty map returns the URL unchanged and leaves the map untouched.
        if (query == null || query.size() == 0) {
            return url;
        }

        StringBuilder builder = new StringBuilder(url);

        // An existing '?' means the URL already carries a query, so the new pairs are joined to it
        // with '&'.
        if (url.contains("?")) {
            builder.append("&");
        } else {
            builder.append("?");
        }

        for (Map.Entry<String, Object> entry : query.entrySet()) {
            Object value = entry.getValue();

            // A List value repeats the key with a [] suffix, one pair per element: ids=[1,2] gives
            // ids[]=1&ids[]=2. The brackets are appended after the key is encoded, so they stay
            // literal. Other values use their toString. Every pair ends with '&', and the pairs
            // follow the map's iteration order.
            if (value instanceof List) {
                List<?> values = (List) value;

                for (Object v : values) {
                    builder.append(Api.encode(entry.getKey()))
                            .append("[]=").append(Api.encode(v.toString()))
                            .append("&");
                }
            } else {
                builder.append(Api.encode(entry.getKey()))
                        .append("=").append(Api.encode(value.toString()))
                        .append("&");
            }
        }
        // The caller's map is emptied once its contents are in the URL, so it must be filled again
        // before it can serve another request.
        query.clear();

        return builder.substring(0, builder.length() - 1);
    }

    //////////////////////////////////////////////////
    // テンプレートクラス
    //////////////////////////////////////////////////

    /**
     * JSONリクエストのレスポンスを受け取る
     *
     * @param <T> レスポンスの型
     */
    public abstract static class JsonCallback<T> extends Callback {

        /**
         * JSONのTypeToken
         */
        @NonNull
        private TypeToken<T> mToken;

        /**
         * コンストラクタ
         *
         * @param token JSONのTypeToken
         */
        public JsonCallback(@NonNull TypeToken<T> token) {
            // The TypeToken keeps the full generic type, such as a List of some element class,
            // which erasure would otherwise lose.
            mToken = token;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onCompleted(@NonNull Response response, @NonNull String orignalString)
                throws IOException {
            // This runs on the main thread inside the Runnable posted by Callback.onResponse, so
            // parsing happens there too. JSONObject and JSONArray tokens are parsed with org.json
            // and cast to T without a check. Any other type goes through Gson with the full
            // generic type. Syntax errors from either parser are passed to onFailure, which posts
            // onFailed.
            try {
                if (mToken.getRawType().equals(JSONObject.class)) {
                    onCompleted((T) new JSONObject(orignalString));
                } else if (mToken.getRawType().equals(JSONArray.class)) {
                    onCompleted((T) new JSONArray(orignalString));
                } else {
                    Gson gson = new GsonBuilder().create();
                    onCompleted(gson.fromJson(orignalString, mToken.getType()));
                }
            } catch (JsonSyntaxException | JSONException exception) {
                onFailure(response.request(), new IOException(exception));
            }
        }

        /**
         * リクエストのレスポンスを受け取る
         *
         * @param object レスポンス
         */
        protected abstract void onCompleted(@NonNull T object);
    }

    /**
     * XMLリクエストのレスポンスを受け取る
     */
    public abstract static class XmlCallback extends Callback {

        @Override
        public void onCompleted(@NonNull Response response, @NonNull String orignalString)
                throws IOException {
            // Only the parser's input is set here and the document is not read yet. Errors raised
            // later, while the subclass pulls events, happen inside its own onCompleted and do not
            // reach onFailed.
            final XmlPullParser parser = Xml.newPullParser();
            try {
                parser.setInput(new StringReader(orignalString));
                onCompleted(parser);
            } catch (XmlPullParserException exception) {
                onFailure(response.request(), new IOException(exception));
            }
        }

        /**
         * リクエストのレスポンスを受け取る
         *
         * @param parser XmlPullParser
         */
        protected abstract void onCompleted(@NonNull XmlPullParser parser);
    }

    /**
     * リクエストのレスポンスを受け取る
     */
    private abstract static class Callback implements com.squareup.okhttp.Callback {

        @Override
        public void onFailure(final Request request, final IOException exception) {
            // OkHttp calls this on its worker thread for network errors. It is also reused for
            // HTTP errors and parse errors, and in every case the subclass's onFailed is posted to
            // the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFailed(request, exception);
                }
            });
        }

        @Override
        public void onResponse(final Response response) throws IOException {
            // A non-2xx status or a missing body is reported as a failure with an IOException that
            // has no message. An error body is closed first, so its connection is released.
            if (!response.isSuccessful() || response.body() == null) {
                if (response.body() != null) {
                    response.body().close();
                }
                onFailure(response.request(), new IOException());
                return;
            }

            // string() reads the whole body into memory on the worker thread, so only the finished
            // String is handed to the main thread.
            final String responseString = response.body().string();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An IOException from the subclass's onCompleted becomes a failure
                        // callback. That failure is posted again and runs later rather than at
                        // once.
                        onCompleted(response, responseString);
                    } catch (IOException exception) {
                        onFailure(response.request(), exception);
                    }
                }
            });
        }

        /**
         * リクエストのレスポンスを受け取る
         *
         * @param response      結果取得成功時のレスポンス
         * @param orignalString レスポンスの本文
         * @throws IOException リクエスト処理失敗
         */
        protected abstract void onCompleted(@NonNull Response response, @NonNull String orignalString)
                throws IOException;

        /**
         * リクエストの失敗を受け取る
         *
         * @param request   リクエスト
         * @param exception 例外
         */
        protected abstract void onFailed(@NonNull Request request, @NonNull IOException exception);

        /**
         * UIスレッドでRunnableを実行
         *
         * @param runnable メインスレッドで動かすRunnable
         */
        @SuppressWarnings("checkstyle:FinalParameters")
        private void runOnUiThread(Runnable runnable) {
            // A new Handler on the main looper is made for each post. The runnable always runs
            // later on the main thread, even when the caller is already on it.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
    }
}
