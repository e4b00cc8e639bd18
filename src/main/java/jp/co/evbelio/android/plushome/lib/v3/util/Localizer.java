/*
 * Reads the locale from a context's resource configuration and turns it into country and language
 * codes. getLocale supplies the locale to both public methods: getCountryCode returns its country
 * as is, and getLanguageCodeWithCountry joins language and country with a hyphen.
 */
package jp.co.evbelio.android.plushome.lib.v3.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Locale;

/**
 * 端末のロケールに関する処理
 */
public final class Localizer {

    /**
     * コンストラクタ
     */
    private Localizer() {

    }

    /**
     * 国コードを取得
     *
     * @param context コンテキスト
     * @return 国コード(例: JP)
     */
    @NonNull
    public static String getCountryCode(@NonNull Context context) {
        return getLocale(context).getCountry();
    }

    /**
     * 国コード付きの言語コードを取得
     *
     * @param context コンテキスト
     * @return 言語コード(例: ja-JP)、国がなければ言語コードのみ
     */
    @NonNull
    public static String getLanguageCodeWithCountry(@NonNull Context context) {
        Locale locale = getLocale(context);
        String country = locale.getCountry();
        // An empty country gives the bare language. For example, language "ja" with no country
        // yields "ja", and with country "JP" yields "ja-JP".
        if (TextUtils.isEmpty(country)) {
            return locale.getLanguage();
        }
        return locale.getLanguage() + "-" + country;
    }

    /**
     * コンテキストのリソース設定のロケールを取得
     *
     * @param context コンテキスト
     * @return ロケール
     */
    @NonNull
    private static Locale getLocale(@NonNull Context context) {
        // Only the first entry of the configuration's locale list is used; any further preferred
        // locales are ignored.
        return context.getResources().getConfiguration().getLocales().get(0);
    }
}
