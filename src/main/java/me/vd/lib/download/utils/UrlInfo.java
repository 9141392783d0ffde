/*
 * Works out a file extension for a URL from the URL text and an optional MIME type, and fetches a
 * URL's response headers over OkHttp. requestUrlHeaderInfo sends the request and, on a 2xx reply,
 * stores the headers in a static map keyed by the URL. Both constructors run analyze(), which
 * checks that map. When headers are cached and a known extension was found, analyze() derives the
 * extension again, this time letting the MIME type win over the URL. The is* methods then classify
 * the result from the extension and the MIME type.
 */
package me.vd.lib.download.utils;

import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.util.HashMap;

import me.vd.lib.log.glog.GLog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import io.reactivex.android.schedulers.AndroidSchedulers;

public final class UrlInfo {
    public static final String EXT_AAC = "aac";
    public static final String EXT_APK = "apk";
    public static final String EXT_DOC = "doc";
    public static final String EXT_DOCX = "docx";
    public static final String EXT_GIF = "gif";
    public static final String EXT_JPG = "jpg";
    public static final String EXT_M3U8 = "m3u8";
    public static final String EXT_MP3 = "mp3";
    public static final String EXT_MP4 = "mp4";
    public static final String EXT_MP4A = "m4a";
    public static final String EXT_PDF = "pdf";
    public static final String EXT_UNKNOWN = "unknown";
    public static final String EXT_XLS = "xls";
    public static final String EXT_XLSX = "xlsx";
    public static final String EXT_ZIP = "zip";

    // Response headers cached per URL, used when analyzing the extension
    private static volatile HashMap<String, Headers> urlHeaders;

    /**
     * A null cookie is sent as an empty Cookie header rather than being left out.
     */
    public static void requestUrlHeaderInfo(String url, String cookie, final HeaderCallback callback) {
        Headers.Builder req = new Headers.Builder()
                .add("Cookie", cookie == null ? "" : cookie);
        requestUrlHeaderInfo(url, req.build(), callback);
    }

    /**
     * Builds a new client per call. Success is delivered on the Android main thread, failure on
     * the OkHttp callback thread. A non-successful status reports failure with an IOException.
     */
    public static void requestUrlHeaderInfo(String url, Headers headers, final HeaderCallback callback) {
        OkHttpClient client = new OkHttpClient();
        if (headers == null) {
            headers = new Headers.Builder().build();
        }
        // headers() replaces all headers already on the builder, so the Range header has to be
        // added after it.
        Request request = new Request.Builder()
                .url(url)
                .headers(headers)
                .addHeader("Range", "bytes=0-")
                .build();

        Call mcall = client.newCall(request);
        mcall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                // isSuccessful() accepts any 2xx code, so a 206 partial reply to the Range request
                // counts as success.
                if (response.isSuccessful()) {
                    // Cached under the URL as given, which analyze() looks up.
                    addUrlHeader(url, response.headers());
                    // RxJava's observeOn moves only the success callback to the Android main
                    // thread.
                    io.reactivex.Observable.just(new Pair<>(call, response.headers()))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new io.reactivex.functions.Consumer<Pair<Call, Headers>>() {
                                @Override
                                public void accept(Pair<Call, Headers> pair) {
                                    callback.onResponse(pair.first, pair.second);
                                }
                            });
                    // The call is cancelled once its headers are read, so the body is not fetched.
                    call.cancel();
                } else {
                    // A non-2xx status becomes a failure whose message carries the code, for
                    // example "HTTP 404".
                    callback.onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * The map is created on first use, and a later response for the same URL replaces the earlier
     * headers.
     */
    public static void addUrlHeader(String url, Headers headers) {
        if (urlHeaders == null) {
            urlHeaders = new HashMap<>();
        }

        urlHeaders.put(url, headers);
    }

    public interface HeaderCallback {
        void onFailure(Call call, IOException e);

        void onResponse(final Call call, final Headers headers);
    }

    /**
     * The URL as given, which is also the key that analyze() uses to look up cached headers.
     */
    private String url;
    /**
     * Never null once analyze() has run on a non-null URL, because both helper methods fall back
     * to EXT_UNKNOWN.
     */
    private String ext;
    /**
     * Set to "" by the constructors, then to null by analyze() for any non-null URL, and never
     * filled from the headers.
     */
    private String contentLength;
    private String contentType;

    public UrlInfo(String url) {
        this.url = url;
        this.contentType = "";
        this.contentLength = "";
        this.ext = EXT_UNKNOWN;
        analyze();
    }

    /**
     * contentType may be null; analyze() checks for null before using it.
     */
    public UrlInfo(String url, String contentType) {
        this.url = url;
        this.contentType = contentType;
        this.contentLength = "";
        this.ext = EXT_UNKNOWN;
        analyze();
    }

    public final String getUrl() {
        return url;
    }

    public final String getExt() {
        return ext;
    }

    public final String getContentLength() {
        return contentLength;
    }

    public final String getContentType() {
        return contentType;
    }

    private void analyze() {
        GLog.d("Analyze Url: " + url + " " + contentType);
        // With a null URL, ext stays EXT_UNKNOWN and contentLength keeps its constructor value.
        if (url == null)
            return;
        Headers headers = urlHeaders == null ? null : urlHeaders.get(url);
        contentLength = null;

        ext = extFromUrl(url);
        // The MIME type is used here only when the URL alone gives no known extension.
        if (ext != null && ext.equals(EXT_UNKNOWN)) {
            if (contentType != null) {
                ext = extFromMimeType(contentType);
            }
        }

        // This second pass runs only when an extension is already known and headers are cached. An
        // unknown result from the first pass is therefore left as it is.
        if ((ext != null && !ext.equals(EXT_UNKNOWN)) && headers != null) {
            if (contentType != null && contentType.contains("/")) {
                // This MIME type does not contain the text "apk", so extFromMimeType would not map
                // it to EXT_APK.
                if (contentType.contains("vnd.android.package-archive")) {
                    ext = EXT_APK;
                } else {
                    ext = extFromMimeType(contentType);
                }
                // If the MIME type says nothing useful, the extension from the URL is used again.
                if (TextUtils.equals(ext, EXT_UNKNOWN)) {
                    ext = extFromUrl(url);
                }
            } else {
                // A content type without "/" is ignored and the URL decides.
                ext = extFromUrl(url);
            }
        }
        GLog.v("Analyze Result: contentLength=" + contentLength + ", contentType=" + contentType + ", ext=" + ext);
    }

    /**
     * Substring matches, and the first match wins, so order matters. "audio/mp4" gives m4a and
     * "video/mp4" gives mp4. "docx" and "xlsx" are checked before "doc" and "xls", which they
     * contain.
     */
    private static String extFromMimeType(String contentType) {
        if (contentType.contains("mp4")) {
            if (contentType.contains("audio"))
                return EXT_MP4A;
            else
                return EXT_MP4;
        } else if (contentType.contains(EXT_MP3)) {
            return EXT_MP3;
        } else if (contentType.contains(EXT_AAC)) {
            return EXT_AAC;
        } else if (contentType.contains(EXT_APK)) {
            return EXT_APK;
        } else if (contentType.contains(EXT_DOCX)) {
            return EXT_DOCX;
        } else if (contentType.contains(EXT_DOC)) {
            return EXT_DOC;
        } else if (contentType.contains(EXT_XLSX)) {
            return EXT_XLSX;
        } else if (contentType.contains(EXT_XLS)) {
            return EXT_XLS;
        } else if (contentType.contains(EXT_ZIP)) {
            return EXT_ZIP;
        } else if (contentType.contains(EXT_PDF)) {
            return EXT_PDF;
        } else if (contentType.contains(EXT_JPG)) {
            return EXT_JPG;
        } else if (contentType.contains(EXT_GIF)) {
            return EXT_GIF;
        } else if (contentType.contains(EXT_M3U8)) {
            return EXT_M3U8;
        } else {
            // As a last step, the MIME string is passed to MimeTypeMap as if it were a URL; an
            // empty result becomes EXT_UNKNOWN.
            String ext = MimeTypeMap.getFileExtensionFromUrl(contentType);
            return TextUtils.isEmpty(ext) ? EXT_UNKNOWN : ext;
        }
    }

    /**
     * Looks for ".ext" anywhere in the string, including the query, and the first match wins. For
     * example, "a.mp4?f=.m3u8" gives m3u8. As with the MIME check, ".docx" and ".xlsx" are
     * checked before ".doc" and ".xls".
     */
    private static String extFromUrl(String url) {
        if (url.contains("." + EXT_M3U8)) {
            return EXT_M3U8;
        } else if (url.contains("." + EXT_MP4)) {
            return EXT_MP4;
        } else if (url.contains("." + EXT_MP3)) {
            return EXT_MP3;
        } else if (url.contains("." + EXT_AAC)) {
            return EXT_AAC;
        } else if (url.contains("." + EXT_APK)) {
            return EXT_APK;
        } else if (url.contains("." + EXT_DOCX)) {
            return EXT_DOCX;
        } else if (url.contains("." + EXT_DOC)) {
            return EXT_DOC;
        } else if (url.contains("." + EXT_XLSX)) {
            return EXT_XLSX;
        } else if (url.contains("." + EXT_XLS)) {
            return EXT_XLS;
        } else if (url.contains("." + EXT_ZIP)) {
            return EXT_ZIP;
        } else if (url.contains("." + EXT_PDF)) {
            return EXT_PDF;
        } else if (url.contains("." + EXT_JPG)) {
            return EXT_JPG;
        } else if (url.contains("." + EXT_GIF)) {
            return EXT_GIF;
        } else {
            // There is no ".m4a" case, so such URLs reach this MimeTypeMap fallback.
            String ext = MimeTypeMap.getFileExtensionFromUrl(url);
            return TextUtils.isEmpty(ext) ? EXT_UNKNOWN : ext;
        }
    }

    public final boolean isM3u8() {
        return !TextUtils.isEmpty(ext) && ext.equals(EXT_M3U8);
    }

    /**
     * True when the content type contains "audio/", or when the extension is aac. For example, an
     * "a.aac" URL with no content type counts as audio.
     */
    public final boolean isAudio() {
        boolean isAudioType = !TextUtils.isEmpty(contentType) && contentType.contains("audio/");
        return !isAudioType && ext.equals(EXT_AAC) || isAudioType;
    }

    /**
     * Only the content type is checked, so "a.mp4" built with no content type is not counted as
     * video.
     */
    public final boolean isVideo() {
        return !TextUtils.isEmpty(contentType) && contentType.contains("video/");
    }
}
