/*
 * Hosts one full-screen WebView with pull-to-refresh. It shows the portal home page, or a page
 * built from the deep link that launched the activity. Page scripts report scroll and gesture
 * state through two JavaScript bridge objects, which write the shared atomic flags. The native
 * touch listener and the refresh layout's scroll-up callback read those flags. Each time a page
 * finishes loading, two scripts are injected that call those bridges. Navigation is sorted by
 * scheme: ordinary web links stay in the WebView, while intent, app and messaging links go to
 * other apps, with the store listing or a toast as fallbacks.
 */
package com.dorvatia.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity {

    /**
     * Bound in onCreate and destroyed in onDestroy; the null checks in onBackPressed and onDestroy
     * cover calls made before it is bound.
     */
    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;

    // Website home
    private static final String HOME_URL = "https://app.web-portal.example/";

    // ===== Touch/Gesture state =====
    private final AtomicBoolean pageAtTop = new AtomicBoolean(true);
    /**
     * Set by the page script when a touch starts inside a marked horizontal scroller, and cleared
     * on touch end, page start and native release. Bridge setters run on a WebView background
     * thread while the touch listener reads on the UI thread, and the atomic flags let both sides
     * share state without extra locking.
     */
    private final AtomicBoolean inHorizontalArea = new AtomicBoolean(false);
    /**
     * Latches true once a gesture is judged horizontal, either natively from move deltas or by the
     * page script. While set, every later move in the same gesture keeps the refresh layout
     * disabled until release resets it.
     */
    private final AtomicBoolean horizontalGestureActive = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content now draws behind the system bars, so the insets listener below has to pad the
        // root view to keep the WebView clear of them.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        // Edge-to-edge insets padding
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            // Returning CONSUMED stops child views from applying the same insets a second time on
            // top of this padding.
            return WindowInsetsCompat.CONSUMED;
        });

        // Bind views
        webView = findViewById(R.id.webView);
        // Views are bound before anything else, because every later step dereferences webView or
        // swipeRefreshLayout.
        swipeRefreshLayout = findViewById(R.id.swipeRefresh);

        // Cookies, including third-party
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so this needs the bound webView.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // WebView settings
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setGeolocationEnabled(true);            // enable geolocation
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // The catch-all keeps a WebView that rejects this call from aborting onCreate.
        try { settings.setOffscreenPreRaster(true); } catch (Throwable ignored) {}
        webView.setOverScrollMode(WebView.OVER_SCROLL_IF_CONTENT_SCROLLS);

        // Expose native bridges for “top state” and “gesture guards”
        webView.addJavascriptInterface(new TopStateBridge(), "NativeBridgeTop");
        // These names are the globals the injected scripts look up, so they must match the
        // window.NativeBridgeTop and window.NativeBridgeGestures checks in both scripts.
        webView.addJavascriptInterface(new GestureBridge(), "NativeBridgeGestures");

        // Pull-to-refresh
        swipeRefreshLayout.setEnabled(true);
        // The spinner is stopped by onPageStarted, onPageFinished or a main-frame error, not by
        // this listener.
        swipeRefreshLayout.setOnRefreshListener(() -> webView.reload());
        // Returning true tells the layout the child can still scroll up. A pull therefore starts a
        // refresh only when the page script last reported being at the top.
        swipeRefreshLayout.setOnChildScrollUpCallback((parent, child) -> !pageAtTop.get());

        // ===== Touch arbitration: allow horizontal swipes in WebView, vertical PTR only when at top =====
        final int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        // Arbitrates between horizontal page scrolling and the parent refresh layout. It always
        // returns false, so the WebView still receives every event and scrolls as usual.
        webView.setOnTouchListener(new View.OnTouchListener() {
            // Start coordinates of the current gesture, captured on ACTION_DOWN and compared
            // against on every move.
            float sx, sy;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        sx = e.getX(); sy = e.getY();
                        // If the page has already flagged the touch as inside a horizontal
                        // scroller, the parent is told not to intercept from the first event, so
                        // the refresh layout cannot claim the gesture.
                        if (inHorizontalArea.get()) {
                            horizontalGestureActive.set(true);
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            setSRLEnabled(false);
                        } else {
                            // Outside horizontal areas, refresh is allowed only while the page
                            // reports being at the top.
                            setSRLEnabled(pageAtTop.get());
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        float dx = Math.abs(e.getX() - sx);
                        float dy = Math.abs(e.getY() - sy);
                        // With dx=40, dy=10 and a slop of, say, 16 px, the gesture counts as
                        // horizontal. Once latched, it stays horizontal even if later moves turn
                        // vertical. Moves within the slop in both directions change nothing.
                        if (horizontalGestureActive.get() || (dx > dy && dx > touchSlop)) {
                            horizontalGestureActive.set(true);
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            setSRLEnabled(false);
                        } else if (dy > dx && dy > touchSlop) {
                            // A clearly vertical move hands interception back to the parent, and
                            // refresh is re-enabled only when the page is at the top.
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            setSRLEnabled(pageAtTop.get());
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // Release resets both flags so the next gesture starts unlatched, whatever
                        // the page script last reported.
                        horizontalGestureActive.set(false);
                        inHorizontalArea.set(false);
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        setSRLEnabled(pageAtTop.get());
                        break;
                    }
                }
                return false;
            }

            // Calls setEnabled only when the state actually changes, so repeated move events do
            // not reapply the same value.
            private void setSRLEnabled(boolean enabled) {
                if (swipeRefreshLayout.isEnabled() != enabled) {
                    swipeRefreshLayout.setEnabled(enabled);
                }
            }
        });

        // ===== WebViewClient: handle schemes, attach top-detector and horizontal enhancer =====
        webView.setWebViewClient(new WebViewClient() {

            // Returns true when the app handles the link itself, which stops the WebView from
            // loading it, and false to let the WebView load it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri uri = req.getUrl();
                // A missing scheme becomes the empty string, which matches none of the checks
                // below and reaches the final openExternalOrStore call.
                String scheme = (uri.getScheme() != null) ? uri.getScheme().toLowerCase(Locale.ROOT) : "";

                // intent:
                if (scheme.equals("intent")) {
                    try {
                        // The intent is parsed from the intent URI. Adding BROWSABLE and clearing
                        // the component and selector leave it to resolve only among activities
                        // that accept browsable links, not a component named in the link.
                        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // When no app handles the intent, fallbacks run in this order: the
                                // page-supplied browser_fallback_url loaded in the WebView, then
                                // the store listing for the intent's package, then a toast.
                                String fallback = intent.getStringExtra("browser_fallback_url");
                                if (fallback != null && !fallback.isEmpty()) {
                                    view.loadUrl(fallback);
                                } else if (intent.getPackage() != null) {
                                    openInPlayStore(intent.getPackage());
                                } else {
                                    Toast.makeText(MainActivity.this,
                                            "No app found to handle this link.", Toast.LENGTH_SHORT).show();
                                }
                            }
                            return true;
                        }
                    } catch (Exception ignore) {
                        // A link that fails to parse still returns true, so the malformed URI is
                        // never loaded as a page.
                        Toast.makeText(MainActivity.this, "Invalid intent link.", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }

                // Custom/app deep links
                if (isExternalAppScheme(scheme)) {
                    // Schemes in the fixed list in isExternalAppScheme go straight to other apps.
                    openExternalOrStore(uri);
                    return true;
                }

                // WhatsApp universal links (wa.me / whatsapp.com over http/https)
                if (scheme.equals("http") || scheme.equals("https")) {
                    // Messaging short links are matched before the generic http(s) case so they
                    // open the app rather than the website.
                    if (isWhatsAppHttpLink(uri)) {
                        openWhatsAppLink(uri);
                        return true;
                    }
                    // Normal web links keep loading
                    return false;
                }

                // Other app/custom schemes
                openExternalOrStore(uri);
                // Anything not matched above, including unknown custom schemes, is offered to
                // other apps rather than loaded in the WebView.
                return true;
            }

            // Gesture state is reset on every new load because the new document has no detector
            // yet. pageAtTop is assumed true until the injected script reports otherwise.
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                swipeRefreshLayout.setRefreshing(false);
                pageAtTop.set(true);
                inHorizontalArea.set(false);
                horizontalGestureActive.set(false);
            }

            @Override public void onPageFinished(WebView view, String url) {
                swipeRefreshLayout.setRefreshing(false);
                // Both scripts run again on every finished load. Their window flags make a second
                // run in the same document return early, and the detector only re-reports its
                // state.
                injectTopDetector();
                injectHorizontalScrollEnhancer();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource errors are ignored, so a failed image or script does not stop the
                // refresh spinner mid-load.
                if (request.isForMainFrame()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // ===== WebChromeClient: allow geolocation permission to the portal's own pages =====
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation to the portal's origin only, denies any other
                Uri o = Uri.parse(origin);
                // An origin using https with the home URL's host is granted; the same host over
                // http, or any other host, is denied. A null origin host compares as false. The
                // final false means the decision is not retained, so the prompt repeats.
                boolean own = "https".equalsIgnoreCase(o.getScheme()) && Uri.parse(HOME_URL).getHost().equalsIgnoreCase(o.getHost());
                callback.invoke(origin, own, false);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

            }
        });

        // Load content
        if (!handleDeeplink(getIntent())) {
            // The home page loads only when the launching intent carries no recognized deep link.
            webView.loadUrl(HOME_URL);
        }
    }

    // ----------------- Deep links -----------------
    private boolean handleDeeplink(Intent intent) {
        // Returns true only when it loaded a URL, which tells onCreate to skip the home page.
        if (intent == null) return false;
        Uri data = intent.getData();
        if (data == null) return false;

        // App UPI callback
        if ("dorvatia".equalsIgnoreCase(data.getScheme()) && "upi-callback".equalsIgnoreCase(data.getHost())) {
            String q = data.getEncodedQuery();
            // The encoded query is appended unchanged, so existing escapes survive. A query of
            // a=1&b=2 gives HOME_URL plus deeplink/upi-callback?a=1&b=2, while an empty query adds
            // no question mark.
            String url = HOME_URL + "deeplink/upi-callback" + (q != null && !q.isEmpty() ? ("?" + q) : "");
            webView.loadUrl(url);
            return true;
        }

        // Optional https landing
        if ("https".equalsIgnoreCase(data.getScheme())
                && "app.web-portal.example".equalsIgnoreCase(data.getHost())
                && data.getPath() != null && data.getPath().startsWith("/deeplink")) {
            // A https link on the portal host whose path starts with /deeplink is loaded exactly
            // as received.
            webView.loadUrl(data.toString());
            return true;
        }

        // Raw UPI inbound
        if ("upi".equalsIgnoreCase(data.getScheme())) {
            // The whole inbound payment URI is URL-encoded into a single raw parameter, so its own
            // ? and & become %3F and %26 and cannot split the callback's query string.
            String encoded = encode(data.toString());
            String target = HOME_URL + "deeplink/upi-callback?raw=" + encoded;
            webView.loadUrl(target);
            return true;
        }

        return false;
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this latest intent. Unlike in onCreate, an unrecognized
        // link here leaves the current page as it is.
        setIntent(intent);
        handleDeeplink(intent);
    }

    // ----------------- External apps and app links -----------------
    private static boolean isExternalAppScheme(String scheme) {
        // Matching is exact and case-sensitive, so callers pass an already lowercased scheme, as
        // shouldOverrideUrlLoading does.
        if (scheme == null) return false;
        switch (scheme) {
            case "mailto":
            case "tel":
            case "sms":
            case "whatsapp":
            case "upi":
            case "tez":
            case "paytm":
            case "phonepe":
            case "gpay":
            case "paytmmp":
            case "googlepay":
                return true;
            default:
                return false;
        }
    }

    private boolean isWhatsAppHttpLink(Uri uri) {
        if (uri == null) return false;
        String scheme = (uri.getScheme() != null) ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
        // Only http and https links can count as messaging universal links; any other scheme
        // returns false.
        if (!(scheme.equals("http") || scheme.equals("https"))) return false;

        String host = (uri.getHost() != null) ? uri.getHost().toLowerCase(Locale.ROOT) : "";
        // Matches the short-link host, the bare domain and any subdomain. The leading dot in the
        // suffix check stops a host that merely ends in the same letters from matching.
        return host.equals("wa.me")
                || host.equals("whatsapp.com")
                || host.endsWith(".whatsapp.com");
    }

    /**
     * Tries the two app package names in turn, pinning each with setPackage so the link resolves
     * only inside that app. If neither is installed, it opens the store listing for the first
     * package.
     */
    private void openWhatsAppLink(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.whatsapp");
        try {
            startActivity(intent);
            return;
        } catch (ActivityNotFoundException ignore) {}
        intent.setPackage("com.whatsapp.w4b");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openInPlayStore("com.whatsapp");
        }
    }

    private void openExternalOrStore(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only the payment and messaging schemes map to a package. mailto, tel, sms, upi and
            // unknown schemes end in the toast.
            String pkg = mapPackageForScheme(uri.getScheme(), uri.getHost());
            if (pkg != null) openInPlayStore(pkg);
            else Toast.makeText(this, "No app found to open this link.", Toast.LENGTH_SHORT).show();
        }
    }

    private void openInPlayStore(String packageName) {
        try {
            // Tries the market scheme first and falls back to the web store page when no store app
            // handles it.
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private static String mapPackageForScheme(String scheme, String hostOrAuth) {
        if (scheme == null) return null;
        // Lowercases the scheme itself, so mixed-case input still maps, unlike in
        // isExternalAppScheme.
        switch (scheme.toLowerCase(Locale.ROOT)) {
            case "whatsapp": return "com.whatsapp";

            case "tez":
            case "gpay":
            case "googlepay":
                return "com.google.android.apps.nbu.paisa.user";

            case "phonepe": return "com.phonepe.app";

            case "paytm":
            case "paytmmp":
                return "com.paytm.android";

            default: return null;
        }
    }

    private static String encode(String v) {
        // UTF-8 is always supported by Java, so the catch branch that returns the input unencoded
        // is not reached in practice.
        try { return URLEncoder.encode(v, "UTF-8"); } catch (UnsupportedEncodingException e) { return v; }
    }

    // ----------------- TOP DETECTION -----------------
    private class TopStateBridge {
        /**
         * Called by the detector script on a WebView background thread. It writes only the atomic
         * flag and touches no views.
         */
        @JavascriptInterface
        public void setAtTop(boolean atTop) {
            pageAtTop.set(atTop);
        }
    }

    /**
     * Installs once per document. It collects scroll candidates: known ids and selectors, plus any
     * element with overflowY auto or scroll and overflowing content. It listens to window scroll,
     * touchmove and each candidate's scroll, and at most once per animation frame reports whether
     * the window and every candidate have scrollTop 0. Repeated bind calls from the
     * MutationObserver do not stack listeners, because an identical function and options are
     * ignored by addEventListener.
     */
    private void injectTopDetector() {
        final String js =
                "(function(){try{" +
                        "if(window.__topDetectorInstalled){window.__reportTop&&window.__reportTop();return;}" +
                        "function isScrollable(el){if(!el||el===document.body||el===document.documentElement)return false;" +
                        "var cs=getComputedStyle(el);var oy=cs.overflowY;" +
                        "return(oy==='auto'||oy==='scroll')&&el.scrollHeight>el.clientHeight;}" +
                        "function getCandidates(){var list=[];['__next','app','root','main','content','container'].forEach(function(id){var n=document.getElementById(id);if(n)list.push(n);});" +
                        "['main','[role=main]','.scroll','.scrollable','.scroll-container','.content','.page','.wrapper'].forEach(function(sel){document.querySelectorAll(sel).forEach(function(n){list.push(n);});});" +
                        "document.querySelectorAll('*').forEach(function(n){if(isScrollable(n))list.push(n);});" +
                        "return Array.from(new Set(list)).filter(isScrollable);}" +
                        "var scrollables=[];" +
                        "function bind(){scrollables=getCandidates();var opts={passive:true};window.addEventListener('scroll',onAnyScroll,opts);window.addEventListener('touchmove',onAnyScroll,opts);scrollables.forEach(function(n){n.addEventListener('scroll',onAnyScroll,opts);});onAnyScroll();}" +
                        "var ticking=false;function onAnyScroll(){if(ticking)return;ticking=true;requestAnimationFrame(function(){ticking=false;report();});}" +
                        "function atTopWindow(){var de=document.documentElement;var se=document.scrollingElement||de;var st=(se&&typeof se.scrollTop==='number')?se.scrollTop:(window.pageYOffset||de.scrollTop||0);return(st||0)<=0;}" +
                        "function atTopAll(){if(!atTopWindow())return false;for(var i=0;i<scrollables.length;i++){if((scrollables[i].scrollTop||0)>0)return false;}return true;}" +
                        "function report(){try{if(window.NativeBridgeTop&&window.NativeBridgeTop.setAtTop){window.NativeBridgeTop.setAtTop(atTopAll());}}catch(e){}}" +
                        "window.__reportTop=report;" +
                        "var mo=new MutationObserver(function(){bind();});mo.observe(document.documentElement,{childList:true,subtree:true});" +
                        "window.addEventListener('load',bind,{once:true});bind();window.__topDetectorInstalled=true;" +
                        "}catch(e){}})();";
        // The result callback is null because neither script returns a value, and each script
        // swallows its own errors.
        webView.evaluateJavascript(js, null);
    }

    // ----------------- HORIZONTAL ENHANCER: universal wrap + heuristic for div scrollers -----------------
    private class GestureBridge {
        /**
         * Called from the injected touch guards on a WebView background thread; it only updates
         * the shared flags.
         */
        @JavascriptInterface
        public void setInHorizontalArea(boolean inside) {
            inHorizontalArea.set(inside);
        }
        @JavascriptInterface
        public void setHorizontalGestureActive(boolean active) {
            horizontalGestureActive.set(active);
        }
    }

    /**
     * Adds its stylesheet once, keyed by the style element id. It wraps tables wider than the
     * viewport or their own box in a scrolling div. It marks elements with horizontal overflow and
     * attaches touch guards. A guard reports touch start, and on a move where dx exceeds dy it
     * stops other listeners and latches the native flag. End and cancel clear both flags. Elements
     * count as overflowing past a 2 px tolerance: with clientWidth 300, scrollWidth 302 is skipped
     * and 303 is marked.
     */
    private void injectHorizontalScrollEnhancer() {
        final String js =
                "(function(){try{" +
                        "if(window.__hzEnhancerInstalled) return;" +

                        // 1) One-time CSS
                        "var HEAD=document.head||document.getElementsByTagName('head')[0];" +
                        "if(HEAD){var id='__hz_css__';if(!document.getElementById(id)){ var css='" +
                        ".__sara_tbl_wrap{position:relative;display:block;max-width:100%!important;overflow-x:auto!important;overflow-y:hidden;-webkit-overflow-scrolling:touch;overscroll-behavior-x:contain;touch-action:pan-x pan-y;scrollbar-width:thin;}" +
                        ".__sara_tbl_wrap>table{width:auto!important;max-width:none!important;border-collapse:collapse;}" +
                        "table.__sara_no_wrap td,table.__sara_no_wrap th{white-space:nowrap!important;}" +
                        ".__hz_x{overflow-x:auto;overflow-y:hidden;-webkit-overflow-scrolling:touch;overscroll-behavior-x:contain;touch-action:pan-x pan-y;scrollbar-width:thin;}" +
                        "'; var st=document.createElement('style');st.id=id;st.type='text/css';" +
                        "if(st.styleSheet){st.styleSheet.cssText=css;}else{st.innerHTML=css;}HEAD.appendChild(st);}}" +

                        // 2) Wrap WIDE tables
                        "function wrapTables(scope){" +
                        " (scope||document).querySelectorAll('table').forEach(function(t){" +
                        "   if(t.closest('.__sara_tbl_wrap')) return;" +
                        "   var vw=Math.max(document.documentElement.clientWidth,window.innerWidth||0);" +
                        "   var rect=t.getBoundingClientRect();" +
                        "   var looksWide=rect.width>vw || t.scrollWidth>t.clientWidth;" +
                        "   if(!looksWide) return;" +
                        "   var w=document.createElement('div'); w.className='__sara_tbl_wrap';" +
                        "   t.parentNode.insertBefore(w,t); w.appendChild(t); t.classList.add('__sara_no_wrap');" +
                        "   markHorizontal(w);" +
                        " });" +
                        "}" +

                        // 3) Heuristic: mark any div/section with overflow-x auto/scroll OR content wider than its box
                        "function markHorizontal(n){try{" +
                        " var cs=getComputedStyle(n);" +
                        " var ox=cs.overflowX;" +
                        " var needs=((ox==='auto'||ox==='scroll')&&n.scrollWidth>n.clientWidth)|| (n.scrollWidth>n.clientWidth+2);" +
                        " if(needs){ n.classList.add('__hz_x'); attachGestureGuards(n); }" +
                        "}catch(_e){}}" +

                        // 4) Native bridge guards
                        "function attachGestureGuards(node){ var sx=0, sy=0;" +
                        " node.addEventListener('touchstart',function(e){var t=e.touches[0];sx=t.clientX;sy=t.clientY;" +
                        "   try{window.NativeBridgeGestures&&window.NativeBridgeGestures.setInHorizontalArea(true);}catch(_e){}" +
                        " },{passive:true,capture:true});" +
                        " node.addEventListener('touchmove',function(e){var t=e.touches[0];" +
                        "   var dx=Math.abs(t.clientX-sx),dy=Math.abs(t.clientY-sy);" +
                        "   if(dx>dy){ e.stopImmediatePropagation(); try{window.NativeBridgeGestures&&window.NativeBridgeGestures.setHorizontalGestureActive(true);}catch(_e){} }" +
                        " },{passive:false,capture:true});" +
                        " node.addEventListener('touchend',function(){" +
                        "   try{window.NativeBridgeGestures&&window.NativeBridgeGestures.setInHorizontalArea(false);window.NativeBridgeGestures.setHorizontalGestureActive(false);}catch(_e){}" +
                        " },{passive:true,capture:true});" +
                        " node.addEventListener('touchcancel',function(){" +
                        "   try{window.NativeBridgeGestures&&window.NativeBridgeGestures.setInHorizontalArea(false);window.NativeBridgeGestures.setHorizontalGestureActive(false);}catch(_e){}" +
                        " },{passive:true,capture:true});" +
                        "}" +

                        // 5) Initial pass for existing content
                        "wrapTables(document);" +
                        // Also mark any already-styled horizontal containers
                        "document.querySelectorAll('*').forEach(function(n){ " +
                        " try{ if(n!==document.documentElement && n!==document.body){" +
                        "   var cs=getComputedStyle(n); if((cs.overflowX==='auto'||cs.overflowX==='scroll')||n.scrollWidth>n.clientWidth+2){ markHorizontal(n); }" +
                        " }}catch(_e){}" +
                        "});" +

                        // 6) Observe DOM changes
                        "if(!window.__hzObs){ window.__hzObs=new MutationObserver(function(){" +
                        "   if(window.__hzTick) return; window.__hzTick=true; requestAnimationFrame(function(){ window.__hzTick=false; wrapTables(document); });" +
                        " }); window.__hzObs.observe(document.documentElement,{childList:true,subtree:true});}" +

                        "window.__hzEnhancerInstalled=true;" +
                        "}catch(e){}})();";
        // Later DOM changes only re-run table wrapping, throttled to one pass per animation frame.
        // The general scan for other horizontal containers runs just once per document.
        webView.evaluateJavascript(js, null);
    }

    // ----------------- Back navigation -----------------
    @Override
    public void onBackPressed() {
        // Back walks WebView history first and leaves the activity only when there is no page to
        // return to.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // ----------------- Lifecycle cleanup -----------------
    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Loading is stopped before destroy. After destroy the WebView releases its resources
            // and must not be used again.
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }
}
