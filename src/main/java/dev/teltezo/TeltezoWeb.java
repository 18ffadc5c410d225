/*
 * Hosts native web pages keyed by a numeric id, each a WebView inside a clipping FrameLayout shown
 * as a PopupWindow over the activity's content. Operations arrive by name with JSON arguments
 * through call, which posts all but the availability check and unknown names to the UI thread via
 * Device.ui. An operation whose page is not in the pages map, because it was never created or was
 * already destroyed, is dropped. Page events such as ready, load, title, navigating, message and
 * back go back through Device.events to the callback id given at creation. Per-page host maps
 * serve chosen hosts from local directories, splice an inject script into HTML, and add
 * cross-origin isolation headers for hosts flagged as isolated.
 */
package dev.teltezo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Native webview pages: one android.webkit.WebView per id, hosted in a
 * positioned PopupWindow over the activity.
 */
final class TeltezoWeb {

    /** Dispatches a webview operation; every operation except the availability check targets a page id. */
    static Object call(String name, JSONObject c) throws Exception {
        // Answered before "id" is read, so this is the only operation that works without one; for
        // every other name getLong throws when "id" is missing.
        if (name.equals("webview.available")) return true;
        long id = c.getLong("id");
        switch (name) {
            case "webview.create": {
                // cb is the event callback id kept on the page and given to the JS bridge;
                // mediaPlayer lifts the user-gesture requirement for media, and onPageStarted
                // re-applies that choice on every load.
                final long cb = c.getLong("cb"); final boolean mediaPlayer = c.optBoolean("mediaPlayer", false);
                // Returns at once; the page exists only after create runs on the UI thread, which
                // it announces with the "ready" event.
                Device.ui(() -> create(id, cb, mediaPlayer));
                return null;
            }
            case "webview.bounds": {
                // cx..ch is the clip rect and px..ph the full page rect, both in content-view
                // pixels; bounds explains how they combine.
                final int cx = c.getInt("cx"), cy = c.getInt("cy"), cw = c.getInt("cw"), ch = c.getInt("ch");
                final int px = c.getInt("px"), py = c.getInt("py"), pw = c.getInt("pw"), ph = c.getInt("ph");
                on(id, p -> bounds(p, cx, cy, cw, ch, px, py, pw, ph));
                return null;
            }
            case "webview.visible": {
                final boolean on = c.getBoolean("visible");
                on(id, p -> { p.visible = on; place(p); });
                return null;
            }
            case "webview.load": {
                final String url = c.getString("url");
                on(id, p -> p.view.loadUrl(url));
                return null;
            }
            case "webview.html": {
                final String html = c.getString("html");
                // HTML given directly is not routed through serve, so the inject script is spliced
                // in here the same way serve does for mapped HTML files.
                on(id, p -> p.view.loadDataWithBaseURL("about:blank", injected(p, html), "text/html", "utf-8", null));
                return null;
            }
            case "webview.eval": {
                // optLong gives 0 when "reply" is absent, so the result then goes to callback id
                // 0; a null result from the WebView is sent as the string "null".
                final String js = c.getString("js"); final long reply = c.optLong("reply");
                on(id, p -> p.view.evaluateJavascript(js,
                        v -> Device.events(reply, v == null ? "null" : v)));
                return null;
            }
            case "webview.map": {
                final String host = c.getString("host"), dir = c.getString("dir");
                // The isolation flag is stored as "1" or "0" in the third slot for isolated to
                // read. Maps are only appended, and lookups stop at the first entry whose host
                // matches, so a later map for the same host has no effect.
                final String flags = c.optBoolean("coi") ? "1" : "0";
                on(id, p -> p.maps.add(new String[]{host, dir, flags}));
                return null;
            }
            case "webview.inject": {
                final String js = c.getString("js");
                // Read by onPageStarted and injected, so a new script applies from the next load
                // onward.
                on(id, p -> p.inject = js);
                return null;
            }
            case "webview.configure": {
                final boolean devtools = c.optBoolean("devtools");
                // Defaults to true, so only an explicit false disables the long-press menu.
                final boolean contextmenu = c.optBoolean("contextmenu", true);
                final String ua = c.optString("ua", "");
                on(id, p -> configure(p, devtools, contextmenu, ua));
                return null;
            }
            case "webview.capture": {
                final long reply = c.getLong("reply");
                // capture yields null when the view has no size yet, and that null is what gets
                // reported.
                on(id, p -> Device.events(reply, capture(p)));
                return null;
            }
            case "webview.intercept": {
                final boolean on = c.getBoolean("on");
                // intercept starts true in Page, so main-frame navigations to unmapped URLs are
                // reported instead of loaded until this turns it off.
                on(id, p -> p.intercept = on);
                return null;
            }
            case "webview.back":
                on(id, p -> { if (p.view.canGoBack()) p.view.goBack(); }); return null;
            case "webview.forward":
                on(id, p -> { if (p.view.canGoForward()) p.view.goForward(); }); return null;
            case "webview.reload":  on(id, p -> p.view.reload()); return null;
            case "webview.stop":    on(id, p -> p.view.stopLoading()); return null;
            case "webview.focus":   on(id, p -> { focusable(p, true); p.view.requestFocus(); }); return null;
            case "webview.zoom": {
                final double zoom = c.getDouble("zoom");
                // The zoom factor becomes a text-size percentage, e.g. 1.25 gives
                // setTextZoom(125).
                on(id, p -> p.view.getSettings().setTextZoom((int) Math.round(zoom * 100.0)));
                return null;
            }
            case "webview.destroy": Device.ui(() -> destroy(id)); return null;
            case "webview.blur":
                // Makes every page non-focusable, so key input returns to the activity.
                Device.ui(() -> { for (Page p : pages.values()) focusable(p, false); }); return null;
            // Unknown names fail synchronously on the caller's thread, unlike page operations,
            // which fail silently when their page is missing.
            default: throw new IllegalArgumentException("unknown operation " + name);
        }
    }

    /** An operation on one page. */
    private interface PageOp { void run(Page p); }

    /** Runs an op on the UI thread against the page, if it still exists. */
    private static void on(long id, PageOp op) {
        // The page is looked up when the op runs, not when it was posted, so a destroy that runs
        // first makes the op a no-op.
        Device.ui(() -> {
            Page p = pages.get(id);
            if (p != null) op.run(p);
        });
    }

    /**
     * Shows the page's popup at its rect, relative to the content view, or hides it
     * when the page is invisible or the window isn't attached yet.
     */
    private static void place(Page p) {
        View decor = Device.activity.getWindow().getDecorView();
        // Showing a popup needs the decor view attached to a window; until then, or while
        // invisible, any shown popup is dismissed and nothing else happens.
        if (!p.visible || decor.getWindowToken() == null) { if (p.popup.isShowing()) p.popup.dismiss(); return; }
        // popup coords are window-relative; the rect is content-relative
        int[] off = new int[2];
        View content = Device.activity.findViewById(android.R.id.content);
        (content != null ? content : decor).getLocationInWindow(off);
        // Example: content view at (0, 80) in the window and rect at (10, 20) places the popup at
        // (10, 100).
        int ox = off[0] + p.rect[0], oy = off[1] + p.rect[1];
        // An already-shown popup is moved and resized in place instead of being shown again.
        if (p.popup.isShowing()) p.popup.update(ox, oy, p.rect[2], p.rect[3]);
        else {
            p.popup.setWidth(p.rect[2]); p.popup.setHeight(p.rect[3]);
            p.popup.showAtLocation(decor, Gravity.TOP | Gravity.START, ox, oy);
        }
    }

    /** Sets whether the page's popup takes focus and key input. */
    private static void focusable(Page p, boolean on) {
        if (p.popup.isFocusable() == on) return;
        p.popup.setFocusable(on);
        // A focusability change on a showing popup takes effect only after update().
        if (p.popup.isShowing()) p.popup.update();
    }

    /**
     * Only touched on the UI thread: create, destroy, blur and every op from on all run inside
     * Device.ui, so no locking is used.
     */
    private static final Map<Long, Page> pages = new HashMap<>();

    private static void create(long id, long cb, boolean mediaPlayer) {
        final Page p = new Page();
        p.cb = cb;
        // clipping container for the webview
        p.clip = new android.widget.FrameLayout(Device.activity);
        // The WebView is laid out at the full page size and offset by margins, so clipping cuts it
        // down to the clip rect.
        p.clip.setClipChildren(true);
        p.view = new WebView(Device.activity);
        // take focus on any touch down; return false so WebView
        // itself still handles the gesture
        p.view.setOnTouchListener((view, ev) -> {
            // Touching the page makes its popup focusable so key and keyboard input reach it; the
            // listener never consumes the event.
            if (ev.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) focusable(p, true);
            return false;
        });
        // back walks the page history; at its start, focus is released
        // and "back" is reported to the app
        p.view.setOnKeyListener((view, keyCode, ev) -> {
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK
                    && ev.getAction() == android.view.KeyEvent.ACTION_UP) {
                if (p.view.canGoBack()) p.view.goBack();
                else { focusable(p, false); Device.events(p.cb, "back"); }
                return true;
            }
            // Back key-down is consumed too, so while the page has focus no back event reaches the
            // activity.
            return keyCode == android.view.KeyEvent.KEYCODE_BACK;
        });
        WebSettings s = p.view.getSettings();
        if (mediaPlayer) s.setMediaPlaybackRequiresUserGesture(false);
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        // JS bridge for postMessage
        p.view.addJavascriptInterface(new Bridge(cb), "__teltezoAndroid");

        p.view.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
                // Only main-frame navigations are filtered; subframes always load normally.
                if (r.isForMainFrame() && p.intercept) {
                    String url = r.getUrl().toString();
                    // mapped hosts load in place; everything else is reported
                    // as a navigation and not loaded
                    if (mapped(p, url) != null) return false;
                    Device.events(p.cb, "navigating", url);
                    return true;
                }
                return false;
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest r) {
                String url = r.getUrl().toString();
                boolean coi = isolated(p, url);
                Uri u = r.getUrl();
                if (coi && "/__audio".equals(u.getEncodedPath())) {
                    java.io.InputStream body;
                    // Main-frame requests get fd -1 and so the 403; a negative fd from nativeAudio
                    // is treated the same way.
                    int fd = r.isForMainFrame()
                            ? -1 : Device.nativeAudio(u.getHost(), u.getQueryParameter("url"));
                    if (fd < 0) return new WebResourceResponse(
                            "text/plain", null, 403, "Unavailable", isolationHeaders(), null);
                    // adoptFd takes ownership of the descriptor, and the auto-close stream closes
                    // it once WebView finishes reading the body.
                    body = new android.os.ParcelFileDescriptor.AutoCloseInputStream(
                            android.os.ParcelFileDescriptor.adoptFd(fd));
                    return new WebResourceResponse(
                            "application/octet-stream", null, 200, "OK", isolationHeaders(), body);
                }
                if (coi && "/__http".equals(u.getEncodedPath())) {
                    // HTTP request answered natively; the response carries
                    // the isolation headers
                    String qs = u.getEncodedQuery();
                    // nativeHttp receives the host and "__http" plus the original encoded query; a
                    // null result becomes an empty 200 body.
                    byte[] raw = Device.nativeHttp(u.getHost(),
                            "__http" + (qs == null ? "" : "?" + qs));
                    return new WebResourceResponse(
                            "application/octet-stream", null, 200, "OK", isolationHeaders(),
                            new java.io.ByteArrayInputStream(raw != null ? raw : new byte[0]));
                }
                // serve mapped requests ourselves: file → response with injection
                File f = mapped(p, url);
                // Returning null lets WebView fetch the URL itself from the network.
                if (f == null) return null;
                WebResourceResponse served = serve(p, f, r.isForMainFrame());
                // isolated hosts carry the isolation headers on every response
                if (coi) served.setResponseHeaders(isolationHeaders());
                return served;
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // isolated https hosts under .applet.teltezo may autoplay media
                Uri load = Uri.parse(url);
                // Autoplay needs all three: https, a host ending in ".applet.teltezo", and a map
                // flagged isolated for that host.
                boolean coi = "https".equals(load.getScheme()) && load.getHost() != null
                        && load.getHost().endsWith(".applet.teltezo") && isolated(p, url);
                // Example: mediaPlayer false on an isolated host gives false here, so no gesture
                // is required; on any other host it gives true.
                view.getSettings().setMediaPlaybackRequiresUserGesture(!mediaPlayer && !coi);
                // Cleared at each start so a previous load's failure is not reported for this one;
                // onReceivedError sets it only for main-frame errors.
                p.failed = false;
                // run the inject script as the page starts
                if (!p.inject.isEmpty()) view.evaluateJavascript(p.inject, null);
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest r, WebResourceError e) {
                if (r.isForMainFrame()) { p.failed = true; p.error = e.getErrorCode(); }
            }

            @Override public void onPageFinished(WebView view, String url) {
                // Reports success, then 200 or the WebView error code, the URL, the title and the
                // history flags.
                Device.events(p.cb, "load", !p.failed, p.failed ? p.error : 200,
                        url, view.getTitle(), view.canGoBack(), view.canGoForward());
            }
        });
        p.view.setWebChromeClient(new WebChromeClient() {
            @Override public void onReceivedTitle(WebView view, String title) {
                Device.events(p.cb, "title", title, view.getUrl(),
                        view.canGoBack(), view.canGoForward());
            }
        });
        // Starts at 1x1; bounds replaces these layout params with the page size and offset.
        p.clip.addView(p.view, new android.widget.FrameLayout.LayoutParams(1, 1));
        // Created non-focusable; focus is granted later by touch or webview.focus.
        p.popup = new PopupWindow(p.clip, 1, 1, false);
        p.popup.setTouchable(true);
        p.popup.setOutsideTouchable(false);
        // the popup may be placed partly outside the screen
        p.popup.setClippingEnabled(false);
        // Lets the soft keyboard show for inputs inside the popup.
        p.popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // With touch-modal off, touches outside the popup pass to the windows behind it; any
        // failure of this reflective call is ignored and the default stays.
        try { PopupWindow.class.getMethod("setTouchModal", boolean.class).invoke(p.popup, false); }
        catch (Exception ignored) { }
        // The page is registered only once fully built, just before "ready" is sent.
        pages.put(id, p);
        Device.events(cb, "ready");
    }

    private static void configure(Page p, boolean devtools, boolean contextmenu, String ua) {
        // This switch is process-wide for all WebViews, and nothing here turns it back off.
        if (devtools) WebView.setWebContentsDebuggingEnabled(true);
        if (!contextmenu) {
            p.view.setLongClickable(false);
            // A listener that returns true consumes every long-press.
            p.view.setOnLongClickListener(v -> true);
        }
        if (!ua.isEmpty()) p.view.getSettings().setUserAgentString(ua);
    }

    /** The clip rect (cx, cy, cw, ch) places and sizes the popup; the page view lays
     *  out at the full page rect (px, py, pw, ph), offset inside the clip. */
    private static void bounds(Page p, int cx, int cy, int cw, int ch, int px, int py, int pw, int ph) {
        // Sizes are clamped to at least 1, so a zero or negative width or height still yields a
        // 1-pixel popup.
        p.rect = new int[] { cx, cy, Math.max(1, cw), Math.max(1, ch) };
        android.widget.FrameLayout.LayoutParams lp =
                new android.widget.FrameLayout.LayoutParams(Math.max(1, pw), Math.max(1, ph));
        // Example: clip at (100, 200) and page at (100, 150) gives topMargin -50, shifting the
        // page up so its top 50 pixels are clipped.
        lp.leftMargin = px - cx; lp.topMargin = py - cy;
        p.view.setLayoutParams(lp);
        place(p);
    }

    private static void destroy(long id) {
        // Removing the page first means any later op for this id finds nothing.
        Page p = pages.remove(id);
        if (p == null) return;
        if (p.popup.isShowing()) p.popup.dismiss();
        p.view.destroy();
    }

    /** Cross-origin isolation headers for responses of isolated hosts. */
    private static Map<String, String> isolationHeaders() {
        Map<String, String> h = new HashMap<>();
        h.put("Cross-Origin-Opener-Policy", "same-origin");
        h.put("Cross-Origin-Embedder-Policy", "require-corp");
        h.put("Cross-Origin-Resource-Policy", "same-origin");
        h.put("Cache-Control", "no-store");
        return h;
    }

    /** Whether `url`'s host is mapped with cross-origin isolation. */
    private static boolean isolated(Page p, String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) return false;
        for (String[] m : p.maps)
            if (m[0].equalsIgnoreCase(host))
                return m.length > 2 && "1".equals(m[2]);
        return false;
    }

    /** maps `url` to its mapped-origin file, or null when unmapped (normal web). */
    private static File mapped(Page p, String url) {
        Uri u = Uri.parse(url);
        if (u.getHost() == null) return null;
        // Only http and https URLs are ever mapped; other schemes load normally.
        if (!("https".equals(u.getScheme()) || "http".equals(u.getScheme()))) return null;
        for (String[] m : p.maps) {
            if (!m[0].equalsIgnoreCase(u.getHost())) continue;
            String path = u.getPath() == null ? "" : u.getPath();
            if (path.isEmpty() || path.equals("/")) path = "/index.html";
            File f = new File(m[1], path);
            try { // confine to the map root (no ../ escape)
                String root = new File(m[1]).getCanonicalPath();
                String canonical = f.getCanonicalPath();
                // The separator is appended so a root like /a/app does not accept /a/app2/x as
                // inside it.
                String prefix = root.endsWith(File.separator) ? root : root + File.separator;
                if (!canonical.equals(root) && !canonical.startsWith(prefix))
                    return null;
            } catch (Exception e) { return null; }
            return f;
        }
        return null;
    }

    private static WebResourceResponse serve(Page p, File f, boolean main) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(f.getName());
        String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        // Types MimeTypeMap does not know fall back to text/javascript for .js and octet-stream
        // otherwise.
        if (mime == null) mime = f.getName().endsWith(".js") ? "text/javascript" : "application/octet-stream";
        try {
            java.io.InputStream in;
            // Only HTML is buffered whole in memory so the inject script can be spliced in; other
            // files are streamed.
            if (mime.equals("text/html")) {
                // HTML pages get the inject script added
                byte[] raw = readAll(new java.io.FileInputStream(f));
                in = new java.io.ByteArrayInputStream(
                        injected(p, new String(raw, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            } else {
                in = new java.io.FileInputStream(f);
            }
            return new WebResourceResponse(mime, "utf-8", in);
        } catch (Exception e) {
            // Reached when the file cannot be opened or read, e.g. a mapped path with no file
            // behind it.
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null,
                    new java.io.ByteArrayInputStream(new byte[0]));
        }
    }

    private static byte[] readAll(java.io.InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        // Reads in 16 KB chunks until read stops returning bytes; the stream is closed here on
        // success.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** Inserts the inject script right after the <head> tag, else after the
     *  doctype, else at the start. */
    private static String injected(Page p, String html) {
        if (p.inject.isEmpty()) return html;
        // "</script" inside the script is escaped as "<\/script" so it cannot close the tag early;
        // JavaScript reads \/ as /.
        String tag = "<script>" + p.inject.replace("</script", "<\\/script") + "</script>";
        String lower = html.toLowerCase();
        // The search runs on a lowercased copy so "<HEAD" is found too, and its index is then used
        // in the original text.
        int h = lower.indexOf("<head");
        if (h >= 0) {
            int gt = html.indexOf('>', h);
            if (gt > 0) return html.substring(0, gt + 1) + tag + html.substring(gt + 1);
        }
        // Example: "<!DOCTYPE html><p>" gives doc 15, so the script goes right after the doctype's
        // ">".
        int doc = lower.startsWith("<!doctype") ? html.indexOf('>') + 1 : 0;
        return html.substring(0, doc) + tag + html.substring(doc);
    }

    /** Draws the view into a PNG and returns it base64-encoded, or null when the
     *  view has no size yet. */
    private static Object capture(Page p) {
        int w = p.view.getWidth(), h = p.view.getHeight();
        // Width and height are zero before the first layout, which is when null is returned.
        if (w <= 0 || h <= 0) return null;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        p.view.draw(new Canvas(bmp));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Frees the bitmap's pixel memory at once instead of waiting for garbage collection.
        bmp.recycle();
        // NO_WRAP keeps the base64 text on one line.
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /** Per-page state, used on the UI thread; inject and maps are also read on WebView's request thread. */
    private static final class Page {
        /**
         * Callback id that receives every event for this page.
         */
        long cb;
        PopupWindow popup;
        android.widget.FrameLayout clip;
        WebView view;
        /**
         * Clip rect as x, y, width, height relative to the content view; starts as 1x1 at the
         * origin.
         */
        int[] rect = { 0, 0, 1, 1 };
        /**
         * failed and error describe the current load's main-frame failure and are reset at each
         * page start.
         */
        boolean visible, failed, intercept = true;
        int error;
        /**
         * volatile because shouldInterceptRequest reads it on WebView's request thread while the
         * UI thread may replace it.
         */
        volatile String inject = "";
        /**
         * Copy-on-write so the request thread can iterate while the UI thread appends a map.
         */
        final List<String[]> maps = new CopyOnWriteArrayList<>();
    }

    /** JS postMessage, forwarded as a "message" event. */
    private static final class Bridge {
        final long cb;
        Bridge(long cb) { this.cb = cb; }
        @JavascriptInterface public void postMessage(String msg) {
            Device.events(cb, "message", msg);
        }
    }
}
