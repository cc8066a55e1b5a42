/*
 * Robolectric tests that drive MainActivity and check how it sets up its WebView: layout and
 * theme, the home load, cookie and JavaScript settings, the two JavaScript bridges, deep-link
 * routing, the handling of page links that belong to other apps, pull-to-refresh gating, injected
 * page scripts, geolocation, and back and destroy handling. Each test calls launch first, which
 * stores the activity, WebView and SwipeRefreshLayout in fields that the helpers click,
 * nextStarted, callBridge and touch then read. Two tests swap in their own shadows through @Config
 * to observe state the default shadows drop.
 */
package com.dorvatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * URL loaded when the intent carries no usable link, and the prefix of every rewritten deep
     * link; the trailing slash matters because expected URLs are built by appending "deeplink/..."
     * or "scan".
     */
    private static final String HOME = "https://app.web-portal.example/";

    private Application application;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private SwipeRefreshLayout swipeRefresh;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // Makes startActivity throw when no installed activity resolves the intent, so the no-app
        // tests reach the activity's fallback paths instead of silently recording an unhandled
        // intent.
        shadowOf(application).checkActivities(true);
    }

    private void launch(Intent intent) {
        // setup() runs the lifecycle through resume, so the activity's first loadUrl has already
        // happened when a test asserts; each call replaces the stored fields with a new activity.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        swipeRefresh = activity.findViewById(R.id.swipeRefresh);
    }

    private void launch() {
        // The launcher intent carries no data, so the activity takes its plain home-page path.
        launch(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
    }

    // ----------------- 1 Start -----------------
    /** Robolectric's cookie manager forgets the third-party setting; this one keeps it. */
    @Implements(CookieManager.class)
    public static class ThirdPartyCookieManager extends ShadowCookieManager {
        /**
         * Holds the WebViews granted third-party cookies; because getInstance below returns this
         * one manager to every caller, the activity's setting and the test's query reach the same
         * set.
         */
        static final Set<WebView> accepting = new HashSet<>();
        static final CookieManager cookies = new RoboCookieManager() {
            @Override public void setAcceptThirdPartyCookies(WebView view, boolean accept) {
                if (accept) accepting.add(view); else accepting.remove(view);
            }
            @Override public boolean acceptThirdPartyCookies(WebView view) {
                return accepting.contains(view);
            }
        };

        /**
         * Replaces the static CookieManager.getInstance() so code inside MainActivity and the test
         * both get the recording manager.
         */
        @Implementation
        protected static CookieManager getInstance() {
            return cookies;
        }
    }

    @Test
    @Config(shadows = ThirdPartyCookieManager.class)
    public void startShowsTheLayoutAndLoadsHomeWithJavaScriptCookiesAndBridges() throws Exception {
        launch();
        assertEquals(webView.getParent(), swipeRefresh);
        assertEquals(swipeRefresh.getParent(), activity.findViewById(R.id.main));
        ActivityInfo info = application.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        // The theme is read from the activity's manifest entry through PackageManager, not from
        // the running activity.
        assertEquals(R.style.Theme_Gama567, info.getThemeResource());

        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        // Passes only if the activity enabled third-party cookies for this exact WebView instance.
        assertTrue(CookieManager.getInstance().acceptThirdPartyCookies(webView));
        // These bridge names are the ones callBridge and the injected page scripts use later.
        assertNotNull(shadowOf(webView).getJavascriptInterface("NativeBridgeTop"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("NativeBridgeGestures"));
    }

    // ----------------- 2 Deep links -----------------
    @Test
    public void deepLinksReachMainActivityAndLoadTheirPageAtLaunchAndWhileRunning() throws Exception {
        // Maps each incoming link to the URL the WebView must end up on: a custom-scheme link has
        // its host and query placed under HOME + "deeplink/", a upi link is passed whole,
        // percent-encoded, in a raw parameter, and an https link on HOME's host loads unchanged.
        Map<String, String> links = Map.of(
                "dorvatia://upi-callback?txn=42&status=SUCCESS", HOME + "deeplink/upi-callback?txn=42&status=SUCCESS",
                "upi://pay?pa=shop@bank&am=10", HOME + "deeplink/upi-callback?raw=upi%3A%2F%2Fpay%3Fpa%3Dshop%40bank%26am%3D10",
                HOME + "deeplink/orders?id=7", HOME + "deeplink/orders?id=7");
        PackageManager pm = application.getPackageManager();
        for (Map.Entry<String, String> link : links.entrySet()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getKey()))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            // MATCH_DEFAULT_ONLY plus the BROWSABLE category means this passes only if the
            // manifest filter for each link declares both DEFAULT and BROWSABLE.
            ResolveInfo resolved = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            assertNotNull(link.getKey(), resolved);
            assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);

            // A cold start for each link, so the URL asserted comes from the activity's launch
            // path.
            launch(intent);
            assertEquals(link.getValue(), shadowOf(webView).getLastLoadedUrl());
        }

        // singleTask means a link arriving while the activity runs is delivered through
        // onNewIntent, which the loop below simulates with controller.newIntent.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, pm.getActivityInfo(activity.getComponentName(), 0).launchMode);
        // A link on another host is not loaded; the activity falls back to HOME, and this launch
        // is the running instance the following loop sends new intents to.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/deeplink/x")));
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        for (Map.Entry<String, String> link : links.entrySet()) {
            // Each new intent must replace the current page with the link's mapped URL, matching
            // the cold-start results above.
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getKey())));
            assertEquals(link.getValue(), shadowOf(webView).getLastLoadedUrl());
        }
    }

    // ----------------- 3 Links in the page -----------------
    private void install(String pkg, String... schemes) {
        // Registers a fake app with one VIEW activity so intent resolution can find it by package.
        ComponentName app = new ComponentName(pkg, pkg + ".ViewActivity");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        // One filter covers every given scheme, so a single install can claim both http and https.
        for (String scheme : schemes) filter.addDataScheme(scheme);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /**
     * Minimal request for driving the WebViewClient directly; the mainFrame flag decides whether
     * an error counts as a page failure in the refresh test.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private boolean click(String url) {
        // True means the activity took the link itself (started an app, loaded a fallback or
        // showed a toast); false means the WebView loads it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(url, true));
    }

    private Intent nextStarted() {
        // Each call takes the next recorded intent off the queue and returns null once none are
        // left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String store(String pkg) {
        return "https://play.google.com/store/apps/details?id=" + pkg;
    }

    @Test
    public void pageLinksStayInTheWebViewOrGoToTheirApp() {
        install("com.example.browser", "http", "https");
        launch();
        // A link on HOME's own host stays in the WebView even though an installed browser claims
        // https.
        assertFalse(click("https://app.web-portal.example/orders"));
        assertEquals(null, nextStarted());

        install("com.whatsapp", "https");
        // A link for the messaging app is sent to that package with its data unchanged, rather
        // than to the browser that also claims https.
        assertTrue(click("https://wa.me/15550100"));
        Intent started = nextStarted();
        assertEquals("com.whatsapp", started.getPackage());
        assertEquals("https://wa.me/15550100", started.getDataString());

        install("com.example.scanner", "zxing");
        assertTrue(click("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        started = nextStarted();
        assertEquals("zxing://scan/", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

        install("com.example.dialer", "tel");
        assertTrue(click("tel:+15550100"));
        assertEquals("tel:+15550100", nextStarted().getDataString());
    }

    @Test
    public void pageLinksWithNoAppFallBackToBusinessStoreFallbackUrlOrToast() {
        // Only a browser is installed here, so every non-web link below goes down a fallback path.
        install("com.example.browser", "http", "https");
        launch();
        assertTrue(click("https://wa.me/15550100"));
        // With the messaging app missing, the activity opens the store page for that package.
        assertEquals(store("com.whatsapp"), nextStarted().getDataString());
        install("com.whatsapp.w4b", "https");
        assertTrue(click("https://api.whatsapp.com/send?phone=15550100"));
        // Once the second messaging package is installed, the api link goes to it.
        assertEquals("com.whatsapp.w4b", nextStarted().getPackage());

        // The percent-encoded browser_fallback_url is decoded and loaded in the WebView instead of
        // starting anything.
        assertTrue(click("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
                + "S.browser_fallback_url=https%3A%2F%2Fapp.web-portal.example%2Fscan;end"));
        assertEquals(HOME + "scan", shadowOf(webView).getLastLoadedUrl());
        // With no fallback URL but a package named, the store page for that package is opened.
        assertTrue(click("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals(store("com.example.scanner"), nextStarted().getDataString());
        // With neither a handler nor a package, the only outcome is a toast.
        assertTrue(click("intent://scan/#Intent;scheme=zxing;end"));
        assertEquals("No app found to handle this link.", ShadowToast.getTextOfLatestToast());
        // The i. extra declares an integer but holds text, and the activity reports this link as
        // invalid.
        assertTrue(click("intent://scan/#Intent;i.count=many;end"));
        assertEquals("Invalid intent link.", ShadowToast.getTextOfLatestToast());

        // A payment scheme with no installed handler maps to the store page of a known package.
        assertTrue(click("phonepe://pay?pa=shop@bank"));
        assertEquals(store("com.phonepe.app"), nextStarted().getDataString());
        // No dialer is installed in this test, so the tel link ends in a toast and starts nothing.
        assertTrue(click("tel:+15550100"));
        assertEquals("No app found to open this link.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextStarted());
    }

    // ----------------- 4 Pull to refresh -----------------
    private void callBridge(String bridge, String method, boolean value) throws Exception {
        // Calls the bridge method by reflection, the way the page's JavaScript would, passing one
        // boolean.
        Object target = shadowOf(webView).getJavascriptInterface(bridge);
        Method call = target.getClass().getMethod(method, boolean.class);
        call.setAccessible(true);
        call.invoke(target, value);
    }

    @Test
    public void pullReloadsOnlyAtTopAndTheSpinnerStopsWithThePage() throws Exception {
        launch();
        // Reads the private listener to trigger a refresh exactly as a completed pull would,
        // without simulating the drag.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefresh)).onRefresh();
        // One pull must cause exactly one reload.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // canChildScrollUp mirrors the top flag from the page: a fresh page counts as at the top,
        // so a pull is allowed.
        assertFalse(swipeRefresh.canChildScrollUp());
        callBridge("NativeBridgeTop", "setAtTop", false);
        assertTrue(swipeRefresh.canChildScrollUp());
        callBridge("NativeBridgeTop", "setAtTop", true);
        assertFalse(swipeRefresh.canChildScrollUp());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The spinner is started by hand so each callback below can be checked for stopping it.
        swipeRefresh.setRefreshing(true);
        client.onPageFinished(webView, HOME);
        assertFalse(swipeRefresh.isRefreshing());
        swipeRefresh.setRefreshing(true);
        // An error for a non-main-frame resource leaves the spinner running; the error object is
        // null, so the handler decides from the request alone.
        client.onReceivedError(webView, request(HOME + "logo.png", false), null);
        assertTrue(swipeRefresh.isRefreshing());
        // A main-frame error stops the spinner just as a finished page does.
        client.onReceivedError(webView, request(HOME, true), null);
        assertFalse(swipeRefresh.isRefreshing());
    }

    // ----------------- 5 Sideways swipes -----------------
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time equals event time and meta state is 0; the event is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        webView.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void sidewaysDragsAndHorizontalAreasTurnPullToRefreshOff() throws Exception {
        launch();
        // Moving slop + 10 sideways with only 2 pixels of vertical drift is a clear horizontal
        // drag.
        int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        assertTrue(swipeRefresh.isEnabled());
        touch(MotionEvent.ACTION_MOVE, 100 + slop + 10, 102);
        // The sideways move past the slop turns pull-to-refresh off for the rest of the gesture.
        assertFalse(swipeRefresh.isEnabled());
        touch(MotionEvent.ACTION_UP, 100 + slop + 10, 102);
        // Lifting the finger ends the gesture and turns it back on.
        assertTrue(swipeRefresh.isEnabled());

        callBridge("NativeBridgeGestures", "setInHorizontalArea", true);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Once the page reports the touch is in a horizontal area, a DOWN alone turns the pull
        // off.
        assertFalse(swipeRefresh.isEnabled());
        touch(MotionEvent.ACTION_CANCEL, 100, 100);
        // CANCEL restores the pull just as UP does.
        assertTrue(swipeRefresh.isEnabled());

        // The horizontal-area flag is still set from above and the page is now scrolled; the pull
        // stays off even through a vertical drag.
        callBridge("NativeBridgeTop", "setAtTop", false);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        assertFalse(swipeRefresh.isEnabled());
        touch(MotionEvent.ACTION_MOVE, 101, 100 + slop + 10);
        assertFalse(swipeRefresh.isEnabled());
    }

    // ----------------- 6 Page scripts -----------------
    /** Keeps every script the WebView is asked to evaluate, in order. */
    @Implements(WebView.class)
    public static class ScriptRecordingWebView extends ShadowWebView {
        /**
         * Shared across instances and tests, so a test must clear it before the calls it counts.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling super keeps the default shadow's behaviour for anything else that relies on
            // it.
            super.evaluateJavascript(script, callback);
        }
    }

    @Test
    @Config(shadows = ScriptRecordingWebView.class)
    public void aFinishedPageGetsTheTopDetectorThenTheHorizontalEnhancer() {
        launch();
        // Cleared after launch so only scripts from the onPageFinished call below are counted.
        ScriptRecordingWebView.scripts.clear();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, HOME);
        // Exactly two scripts, top detector first, then the horizontal-area script.
        assertEquals(2, ScriptRecordingWebView.scripts.size());
        assertTrue(ScriptRecordingWebView.scripts.get(0).contains("NativeBridgeTop.setAtTop"));
        assertTrue(ScriptRecordingWebView.scripts.get(1).contains("NativeBridgeGestures.setInHorizontalArea"));
    }

    // ----------------- 7 Location for the page -----------------
    @Test
    public void thePagesGeolocationPromptIsGrantedAndTheAppAsksForLocation() throws Exception {
        launch();
        List<Object> granted = new ArrayList<>();
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(HOME,
                (origin, allow, retain) -> granted.addAll(Arrays.asList(origin, allow, retain)));
        assertEquals(Arrays.asList(HOME, true, false), granted);
        granted.clear();
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://other.example/",
                (origin, allow, retain) -> granted.add(allow));
        assertEquals(Arrays.asList(false), granted);

        PackageInfo info = application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS);
        // The manifest must request fine location for the page's geolocation to work at runtime.
        assertTrue(Arrays.asList(info.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    // ----------------- 8 Back and close -----------------
    @Test
    public void backGoesBackInHistoryElseClosesAndDestroyDestroysTheWebView() {
        launch();
        // Fakes browsing history so back has somewhere to go.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        // The count stays at 1: with no history back does not call goBack but finishes the
        // activity.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());

        // Running the rest of the lifecycle must destroy the WebView.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
