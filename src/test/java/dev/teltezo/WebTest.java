/*
 * Tests TeltezoWeb, which runs each numbered WebView inside a PopupWindow over the activity.
 * Operations arrive as "webview."-prefixed names with JSON arguments, and their UI work runs once
 * the main looper idles. Page callbacks from the WebViewClient and WebChromeClient come back as
 * events to the cb listener given at create. Mapped hosts are served from local directories
 * through shouldInterceptRequest, with the engine's HTTP and audio hooks behind special paths.
 */
package dev.teltezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class WebTest extends Host {
    /**
     * The listener passed at create, which receives the page's own events.
     */
    private static final long CB = 21;
    private PopupWindow popup;
    private WebView web;

    private static void call(String op, String arguments) throws Exception {
        TeltezoWeb.call("webview." + op, new JSONObject(arguments));
        // Runs the work the operation posted, so the popup and WebView reflect it before asserts.
        idle();
    }

    /** Creates page 1 and shows it: its clip at (10, 20) 100x80, the page at (0, 20) 150x90. */
    private void show() throws Exception {
        call("create", "{id: 1, cb: " + CB + "}");
        call("bounds", "{id: 1, cx: 10, cy: 20, cw: 100, ch: 80, px: 0, py: 20, pw: 150, ph: 90}");
        call("visible", "{id: 1, visible: true}");
        popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        // The page's WebView is the first child of the popup's content view.
        web = (WebView) ((ViewGroup) popup.getContentView()).getChildAt(0);
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    /** A request as the browser makes it. */
    private static WebResourceRequest request(String url, boolean main) {
        // The smallest request: a GET with no headers, no gesture and no redirect.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return main; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void page() throws Exception {
        // available answers directly, with no idle needed.
        assertEquals(true, TeltezoWeb.call("webview.available", new JSONObject()));
        show();
        // A created page first reports "ready".
        assertArrayEquals(new Object[] {"ready"}, events(CB).get(0));
        assertTrue(popup.isShowing());
        int[] content = new int[2];
        activity.findViewById(android.R.id.content).getLocationInWindow(content);
        WindowManager.LayoutParams placed = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        // The popup sits at the clip rectangle in window coordinates, with y shifted down by the
        // content view's top.
        assertArrayEquals(new int[] {10, content[1] + 20, 100, 80}, new int[] {placed.x, placed.y, placed.width, placed.height});
        FrameLayout.LayoutParams inside = (FrameLayout.LayoutParams) web.getLayoutParams();
        // The page sits inside the clip at page minus clip origin: 0 - 10 = -10 across and 20 - 20
        // = 0 down, at its full 150x90.
        assertArrayEquals(new int[] {-10, 0, 150, 90}, new int[] {inside.leftMargin, inside.topMargin, inside.width, inside.height});
        call("visible", "{id: 1, visible: false}");
        assertFalse(popup.isShowing());
        call("destroy", "{id: 1}");
        assertTrue(shadowOf(web).wasDestroyCalled());
        // Once destroyed, the page ignores further loads.
        call("load", "{id: 1, url: 'https://x.test/'}");
        assertNull(shadowOf(web).getLastLoadedUrl());
        try {
            call("nothing", "{id: 1}");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void content() throws Exception {
        show();
        call("load", "{id: 1, url: 'https://x.test/a'}");
        assertEquals("https://x.test/a", shadowOf(web).getLastLoadedUrl());
        call("inject", "{id: 1, js: 'var a = \"</script>\"'}");
        call("html", "{id: 1, html: '<html><head><title>t</title></head></html>'}");
        // The injected script goes right after <head>, with "</" escaped as "<\/" so the string
        // cannot end the script tag.
        assertEquals("<html><head><script>var a = \"<\\/script>\"</script><title>t</title></head></html>",
                shadowOf(web).getLastLoadDataWithBaseURL().data);
        call("html", "{id: 1, html: '<!DOCTYPE html><p>'}");
        // With no head, the script goes right after the doctype.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("<!DOCTYPE html><script>"));
        shadowOf(web).setCanGoBack(true);
        call("back", "{id: 1}");
        call("reload", "{id: 1}");
        call("stop", "{id: 1}");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        client().onPageStarted(web, "https://x.test/a", null);
        client().onPageFinished(web, "https://x.test/a");
        // After a page finishes loading, the listener hears "load", true for success and status
        // 200.
        assertEquals("load", events(CB).get(1)[0]);
        assertEquals(true, events(CB).get(1)[1]);
        assertEquals(200, events(CB).get(1)[2]);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Title");
        assertArrayEquals(new Object[] {"title", "Title"}, new Object[] {events(CB).get(2)[0], events(CB).get(2)[1]});
        // A main-frame navigation to an unmapped host is held back and reported as "navigating"
        // with its URL.
        assertTrue(client().shouldOverrideUrlLoading(web, request("https://away.test/", true)));
        assertArrayEquals(new Object[] {"navigating", "https://away.test/"}, events(CB).get(3));
    }

    @Test
    public void loadErrorsAndIntercept() throws Exception {
        show();
        WebResourceError refused = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "refused"; }
        };
        client().onReceivedError(web, request("https://x.test/sub.js", false), refused);
        client().onPageFinished(web, "https://x.test/");
        // A failed subresource leaves the page load counted as a success.
        assertEquals(true, events(CB).get(1)[1]);
        client().onReceivedError(web, request("https://x.test/", true), refused);
        client().onPageFinished(web, "https://x.test/");
        // A failed main frame makes the next load event false and carry the error code.
        assertArrayEquals(new Object[] {false, WebViewClient.ERROR_CONNECT}, new Object[] {events(CB).get(2)[1], events(CB).get(2)[2]});
        call("map", "{id: 1, host: 'app.test', dir: '" + activity.getFilesDir() + "'}");
        // Mapped hosts, subframe requests, and everything once intercept is off all load normally.
        // Only the ready and two load events are ever sent, none of them "navigating".
        assertFalse(client().shouldOverrideUrlLoading(web, request("https://app.test/", true)));
        assertFalse(client().shouldOverrideUrlLoading(web, request("https://away.test/", false)));
        call("intercept", "{id: 1, on: false}");
        assertFalse(client().shouldOverrideUrlLoading(web, request("https://away.test/", true)));
        assertEquals(3, events(CB).size());
    }

    @Test
    public void scripting() throws Exception {
        show();
        call("eval", "{id: 1, js: '6 * 7', reply: 40}");
        assertEquals("6 * 7", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("42");
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertArrayEquals(new Object[] {"42"}, events(40).get(0));
        assertArrayEquals(new Object[] {"null"}, events(40).get(1));
        Object bridge = shadowOf(web).getJavascriptInterface("__teltezoAndroid");
        Method post = bridge.getClass().getMethod("postMessage", String.class);
        post.setAccessible(true);
        post.invoke(bridge, "hi");
        assertArrayEquals(new Object[] {"message", "hi"}, events(CB).get(1));
    }

    @Test
    public void mappedOrigins() throws Exception {
        File root = new File(activity.getFilesDir(), "site");
        assertTrue(root.mkdirs());
        Files.write(new File(root, "index.html").toPath(), "<head></head>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "app.css").toPath(), "p {}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(activity.getFilesDir(), "secret.txt").toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        show();
        call("inject", "{id: 1, js: 'init()'}");
        call("map", "{id: 1, host: 'app.test', dir: '" + root + "'}");
        call("map", "{id: 1, host: 'coi.test', dir: '" + root + "', coi: true}");
        // "/" on a mapped host serves index.html as text/html, with the injected script after
        // <head>.
        WebResourceResponse index = client().shouldInterceptRequest(web, request("https://app.test/", true));
        assertEquals("text/html", index.getMimeType());
        assertEquals("<head><script>init()</script></head>", body(index));
        WebResourceResponse css = client().shouldInterceptRequest(web, request("https://app.test/app.css", false));
        assertEquals("text/css", css.getMimeType());
        assertEquals("p {}", body(css));
        // A plain mapped host adds no response headers. The coi mapping below adds the
        // cross-origin isolation headers.
        assertNull(css.getResponseHeaders());
        // A path climbing out of the mapped directory, or an unmapped host, is not intercepted, so
        // null is returned. A missing file inside the directory gets 404.
        assertNull(client().shouldInterceptRequest(web, request("https://app.test/../secret.txt", false)));
        assertNull(client().shouldInterceptRequest(web, request("https://other.test/app.css", false)));
        assertEquals(404, client().shouldInterceptRequest(web, request("https://app.test/missing.png", false)).getStatusCode());
        WebResourceResponse isolated = client().shouldInterceptRequest(web, request("https://coi.test/app.css", false));
        assertEquals("require-corp", isolated.getResponseHeaders().get("Cross-Origin-Embedder-Policy"));
        WebResourceResponse http = client().shouldInterceptRequest(web, request("https://coi.test/__http?u=1", false));
        // __http on a mapped host is answered from the engine's nativeHttp reply for that host and
        // request, with the isolation headers.
        assertEquals("coi.test __http?u=1", body(http));
        assertEquals("same-origin", http.getResponseHeaders().get("Cross-Origin-Opener-Policy"));
        WebResourceResponse audio = client().shouldInterceptRequest(web, request("https://coi.test/__audio?url=a.ogg", false));
        assertArrayEquals(new Object[] {"nativeAudio", "coi.test", "a.ogg"}, calls("nativeAudio").get(0));
        // __audio passes the host and the url query to nativeAudio. With the engine's answer here,
        // the response is 403.
        assertEquals(403, audio.getStatusCode());
    }

    @Test
    public void capture() throws Exception {
        show();
        call("capture", "{id: 1, reply: 50}");
        // A page not yet laid out captures as null.
        assertArrayEquals(new Object[] {null}, events(50).get(0));
        // What the browser does when it lays the page out.
        web.new PrivateAccess().super_setFrame(0, 0, 4, 3);
        call("capture", "{id: 1, reply: 50}");
        // Once the view is 4x3, capture replies with a base64 PNG of that size.
        byte[] png = Base64.decode((String) events(50).get(1)[0], Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertArrayEquals(new int[] {4, 3}, new int[] {bitmap.getWidth(), bitmap.getHeight()});
    }

    /** The browser, laid out and focused, hands a key to the view's listener first. */
    private boolean back(int action) {
        WebView.PrivateAccess browser = web.new PrivateAccess();
        browser.super_setFrame(0, 0, 4, 3);
        browser.super_requestFocus(View.FOCUS_DOWN, null);
        // Returns whether the key was consumed.
        return browser.super_dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void settings() throws Exception {
        show();
        // The browser hands a long press to the view's listener first: consumed, it opens no menu.
        assertFalse(web.new PrivateAccess().super_performLongClick());
        call("configure", "{id: 1, devtools: true, contextmenu: false, ua: 'Agent/1'}");
        // With contextmenu false, the long press is consumed.
        assertTrue(web.new PrivateAccess().super_performLongClick());
        assertEquals("Agent/1", web.getSettings().getUserAgentString());
        call("zoom", "{id: 1, zoom: 1.25}");
        // Zoom 1.25 becomes a text zoom of 125 percent.
        assertEquals(125, web.getSettings().getTextZoom());
        call("focus", "{id: 1}");
        // Focus makes the popup focusable so it can take keys, and blur takes that away again.
        assertTrue(popup.isFocusable());
        call("blur", "{id: 1}");
        assertFalse(popup.isFocusable());
        call("focus", "{id: 1}");
        shadowOf(web).setCanGoBack(true);
        assertTrue(back(KeyEvent.ACTION_DOWN));
        assertTrue(back(KeyEvent.ACTION_UP));
        // While the page can go back, the Back down and up are both consumed, and only one goBack
        // results.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        back(KeyEvent.ACTION_UP);
        // With no history left, Back goes to the listener as a "back" event, and the popup stops
        // being focusable.
        assertArrayEquals(new Object[] {"back"}, events(CB).get(1));
        assertFalse(popup.isFocusable());
    }
}
