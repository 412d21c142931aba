package com.calrito.lib.kit.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.calrito.lib.kit.network.action.Action;
import com.calrito.lib.kit.network.action.FileCallback;
import com.calrito.lib.kit.network.action.JsonRequestCallback;
import com.calrito.lib.kit.network.hunter.Hunter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.thread.PriorityThread;

/**
 * HTTP for the app: JSON requests, file downloads and image loading, all over HttpURLConnection,
 * so cookies go through the default CookieHandler. Work runs off the main thread; every callback
 * and every view update comes back on the main thread.
 */
public class PuzzNetworkService {

    /**
     * Where a delivered result came from.
     */
    public enum LoadedFrom {
        NETWORK
    }

    private static final int TIMEOUT = 15000;
    private static PuzzNetworkService singleton;

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Bitmaps by URL, sized by their bytes, up to an eighth of the heap.
     */
    final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private final Context context;
    private final ExecutorService executor = Executors.newCachedThreadPool(PriorityThread::new);
    /**
     * The pending image request of each view, touched on the main thread only.
     */
    private final Map<ImageView, Action> targets = new WeakHashMap<>();
    private Dispatcher dispatcher;

    private PuzzNetworkService(Context context) {
        this.context = context;
    }

    /**
     * One service per application; a new application (as in each test run) gets a new one.
     */
    public static synchronized PuzzNetworkService instance(Context context) {
        Context app = context.getApplicationContext();
        if (singleton == null || singleton.context != app) {
            singleton = new PuzzNetworkService(app);
        }
        return singleton;
    }

    /**
     * params go into the query string; params may be null.
     */
    public Request get(String url, Map<String, String> params, Map<String, List<String>> headers) {
        String query = encode(params);
        return new Request(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query, null, headers);
    }

    /**
     * params are sent as a form body. tag is not used by the transport; callers pass null.
     */
    public Request post(String url, Map<String, String> params, Map<String, List<String>> headers, Object tag) {
        return new Request(url, encode(params), headers);
    }

    /**
     * tag is not used by the transport; callers pass null.
     */
    public Download download(String url, Object tag) {
        return new Download(url);
    }

    public ImageRequest load(String url) {
        return new ImageRequest(url);
    }

    /**
     * Sends one request and copies the response body into out. A form (even an empty one) makes it
     * a POST. A header without a name can't be sent and is left out. An HTTP error status counts as
     * a transport failure.
     */
    public static void fetch(String url, String form, Map<String, List<String>> headers, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (headers != null) {
                for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                    if (!TextUtils.isEmpty(header.getKey())) {
                        for (String value : header.getValue()) {
                            connection.addRequestProperty(header.getKey(), value);
                        }
                    }
                }
            }
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream body = connection.getOutputStream()) {
                    body.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            try {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return query.toString();
    }

    /**
     * Hands finished image hunters to their views; a view that has been given another request
     * since keeps that one.
     */
    void deliver(List<Hunter> hunters) {
        for (Hunter hunter : hunters) {
            for (Action action : hunter.actions) {
                ImageView view = action.target.get();
                if (view != null && targets.get(view) == action) {
                    targets.remove(view);
                    if (hunter.result != null) {
                        view.setImageBitmap(hunter.result);
                    }
                }
            }
        }
    }

    /**
     * A GET or POST whose body is read as JSON.
     */
    public final class Request {
        private final String url;
        private final String form;
        private final Map<String, List<String>> headers;

        Request(String url, String form, Map<String, List<String>> headers) {
            this.url = url;
            this.form = form;
            this.headers = headers;
        }

        /**
         * An object, an array or a string body goes to the matching onSuccess; a failed transfer
         * or a body that is none of these goes to onFailure.
         */
        public void json(final JsonRequestCallback callback) {
            executor.execute(() -> {
                final Object value;
                try {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    fetch(url, form, headers, body);
                    String text = body.toString("UTF-8").trim();
                    if (!text.startsWith("{") && !text.startsWith("[") && !text.startsWith("\"")) {
                        throw new JSONException("Not a JSON body: " + text);
                    }
                    value = new JSONTokener(text).nextValue();
                } catch (IOException | JSONException e) {
                    mainHandler.post(callback::onFailure);
                    return;
                }
                mainHandler.post(() -> {
                    if (value instanceof JSONObject) {
                        callback.onSuccess((JSONObject) value, LoadedFrom.NETWORK);
                    } else if (value instanceof JSONArray) {
                        callback.onSuccess((JSONArray) value, LoadedFrom.NETWORK);
                    } else {
                        callback.onSuccess((String) value, LoadedFrom.NETWORK);
                    }
                });
            });
        }
    }

    /**
     * A file download.
     */
    public final class Download {
        private final String url;

        Download(String url) {
            this.url = url;
        }

        /**
         * Writes the body to path; a failed download leaves no file behind.
         */
        public void saveInto(final String path, final FileCallback callback) {
            executor.execute(() -> {
                final File file = new File(path);
                try (OutputStream out = new FileOutputStream(file)) {
                    fetch(url, null, null, out);
                } catch (IOException e) {
                    file.delete();
                    mainHandler.post(callback::onFileFailed);
                    return;
                }
                mainHandler.post(() -> callback.onFileLoaded(file, LoadedFrom.NETWORK));
            });
        }
    }

    /**
     * An image for a view, from the memory cache or through the Dispatcher. Use on the main thread.
     */
    public final class ImageRequest {
        private final String url;
        private boolean skipMemoryCache;

        ImageRequest(String url) {
            this.url = url;
        }

        /**
         * Neither reads the memory cache nor stores the result in it.
         */
        public ImageRequest skipMemoryCache() {
            skipMemoryCache = true;
            return this;
        }

        /**
         * Replaces the view's pending request, if any. An empty URL loads nothing.
         */
        public void into(ImageView view) {
            if (dispatcher == null) {
                dispatcher = new Dispatcher(PuzzNetworkService.this, context);
            }
            Action previous = targets.remove(view);
            if (previous != null) {
                dispatcher.dispatch(Dispatcher.REQUEST_CANCEL, previous);
            }
            if (TextUtils.isEmpty(url)) {
                return;
            }
            if (!skipMemoryCache) {
                Bitmap bitmap = cache.get(url);
                if (bitmap != null) {
                    dispatcher.stats.dispatchCacheHit();
                    view.setImageBitmap(bitmap);
                    return;
                }
                dispatcher.stats.dispatchCacheMiss();
            }
            Action action = new Action(url, view, skipMemoryCache);
            targets.put(view, action);
            dispatcher.dispatch(Dispatcher.REQUEST_SUBMIT, action);
        }
    }
}
