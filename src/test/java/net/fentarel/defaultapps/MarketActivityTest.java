/*
 * Drives MarketActivity under Robolectric. setUp fixes the model and buyer-code properties that
 * the store URL is built from, and open builds the activity with a chosen music state. The tests
 * then call the WebView's clients directly to imitate progress, link clicks and load errors. The
 * last test serves a .cpk file from a local HttpServer and pumps the main looper until a toast
 * reports the result; tearDown stops that server.
 */
package net.fentarel.defaultapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketActivityTest {

    /**
     * STORE is MAIN followed by the buyer code set in setUp, so both must change together.
     */
    private static final String MAIN = "http://store.vendor.example/g4defaultapps";
    private static final String STORE = MAIN + "/4321";

    private MarketActivity activity;
    private WebView webview;
    private HttpServer server;

    @Before
    public void setUp() {
        // These overrides must be in place before any activity is built, because the InnoApi stub
        // reads the properties on every call.
        ShadowSystemProperties.override("ro.product.model", "ITS40BR");
        ShadowSystemProperties.override("ro.product.buyer_code", "4321");
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    private void open(boolean musicActive) {
        ActivityController<MarketActivity> controller = Robolectric.buildActivity(MarketActivity.class);
        // The music state is set before setup(), because setup() runs the lifecycle in which the
        // activity decides whether to send a pause.
        AudioManager am = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(am).setIsMusicActive(musicActive);
        activity = controller.setup().get();
        webview = activity.findViewById(R.id.webview);
    }

    private WebViewClient client() {
        return shadowOf(webview).getWebViewClient();
    }

    /**
     * Only music-service commands are counted, so other broadcasts the activity sends don't change
     * the totals.
     */
    private List<Intent> pauseBroadcasts() {
        return shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.android.music.musicservicecommand".equals(i.getAction())).toList();
    }

    @Test
    public void opensStoreForDeviceBuyerCode() {
        open(false);
        assertEquals(STORE, shadowOf(webview).getLastLoadedUrl());
        assertFalse(webview.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void pausesMusicOnlyWhenPlaying() {
        open(true);
        List<Intent> sent = pauseBroadcasts();
        assertEquals(1, sent.size());
        assertEquals("pause", sent.get(0).getStringExtra("command"));

        // Broadcasts pile up on the shared application across both opens, so a count still at 1
        // shows that the silent second open sent nothing.
        open(false);
        assertEquals(1, pauseBroadcasts().size());
    }

    @Test
    public void progressBarShowsWhileLoading() {
        open(false);
        View bar = activity.findViewById(R.id.webprogress);
        // At 40 the bar is visible; at 100 it must be GONE, not just INVISIBLE.
        shadowOf(webview).getWebChromeClient().onProgressChanged(webview, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(webview).getWebChromeClient().onProgressChanged(webview, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void apkLinkGoesToInstaller() {
        open(false);
        String apk = "http://store.vendor.example/apps/player.apk";
        // An .apk on the store host starts ACTION_VIEW with the package-archive MIME type, while
        // the same file on another host starts nothing.
        client().shouldOverrideUrlLoading(webview, apk);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(apk, install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());

        client().shouldOverrideUrlLoading(webview, "http://elsewhere.example/player.apk");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void plainLinkLoadsButSiteRootDoesNot() {
        open(false);
        // Returning true means the client loaded the URL itself in this WebView; the bare site
        // root is swallowed and leaves the last URL unchanged.
        assertTrue(client().shouldOverrideUrlLoading(webview, "http://store.vendor.example/apps/12"));
        assertEquals("http://store.vendor.example/apps/12", shadowOf(webview).getLastLoadedUrl());
        client().shouldOverrideUrlLoading(webview, "http://store.vendor.example/");
        assertEquals("http://store.vendor.example/apps/12", shadowOf(webview).getLastLoadedUrl());
    }

    @Test
    public void loadErrorsFallBackToMirrorAndMainPageThenShowTheError() {
        String mirror = "http://mirror.vendor.example/apps";
        // The mirror address comes from this property, so it has to be set before open.
        ShadowSystemProperties.override("url.default.apps", mirror);
        open(false);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The chain runs like this: a failed store page
        // loads the mirror, the mirror's error.html link loads MAIN, and a failure on MAIN loads
        // nothing and shows the description as a toast.
        client().onReceivedError(webview, -2, "host lookup", STORE);
        assertEquals(mirror, shadowOf(webview).getLastLoadedUrl());
        client().shouldOverrideUrlLoading(webview, mirror + "/error.html");
        assertEquals(MAIN, shadowOf(webview).getLastLoadedUrl());
        // about:blank is loaded by hand so that the check below can prove the final error loads no
        // new URL.
        webview.loadUrl("about:blank");
        client().onReceivedError(webview, -2, "host lookup", MAIN);
        assertEquals("about:blank", shadowOf(webview).getLastLoadedUrl());
        assertEquals("host lookup", ShadowToast.getTextOfLatestToast());
    }

    private String clickAndWait(String path) throws Exception {
        // The toast is cleared first so that one left over from a previous call can't end the wait
        // early. The loop then idles the main looper every 20 ms for up to 10 s, letting the
        // download thread's posted messages run, and returns null if no toast appears in time.
        ShadowToast.reset();
        client().shouldOverrideUrlLoading(webview, "http://127.0.0.1:" + server.getAddress().getPort() + path);
        long end = System.currentTimeMillis() + 10000;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void cpkLinkDownloadsAndRefusesFileFailingVendorCheck() throws Exception {
        // Downloads land in /data/tmp, as the check on /data/tmp/users.cpk below shows, so the
        // folder must exist on the host first.
        new File("/data/tmp").mkdirs();
        // The header has the same shape as in DecryptAppTest with an all-zero body, so the
        // download completes but the install is refused.
        byte[] cpk = new byte[6000];
        cpk[1] = 'A';
        cpk[2] = 'P';
        cpk[3] = 'P';
        cpk[7] = 72;
        // Port 0 lets the system pick a free port, which is read back with getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/users.cpk");
            // A length of -1 tells HttpServer that the 404 has no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? cpk.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found)
                    out.write(cpk);
            }
        });
        server.start();
        open(false);

        assertEquals(activity.getString(R.string.install_fail), clickAndWait("/users.cpk"));
        // The dismissed dialog can still be queried, and its text must read 100 % once all 6000
        // bytes have arrived.
        TextView progress = ShadowDialog.getLatestDialog().findViewById(R.id.progressbar_text);
        assertEquals("100 %", progress.getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new File("/data/tmp/users.cpk").exists());

        // A 404 must give the download-failure message instead of the install one.
        assertEquals(activity.getString(R.string.download_fail), clickAndWait("/missing.cpk"));

        // DownloadProcessor runs directly on this thread into a new folder that already holds a
        // rw-r--r-- users.cpk. The checks are that the file is fully overwritten and that others
        // still can't write to it.
        File dst = Files.createTempDirectory("dl").toFile();
        Files.createFile(new File(dst, "users.cpk").toPath(),
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-r--r--")));
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/users.cpk");
        new DownloadProcessor(new DownloadProcessor.Download(url, dst), new DownloadHandler()).run();
        assertEquals(cpk.length, new File(dst, "users.cpk").length());
        assertFalse(Files.getPosixFilePermissions(new File(dst, "users.cpk").toPath())
                .contains(PosixFilePermission.OTHERS_WRITE));
    }
}
