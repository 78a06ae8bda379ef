/*
 * Tests the web view screen that logs a customer into the parts site, and the screens that open
 * it, against a local site server on port 80. RecordingWebView stores every postUrl call as one
 * line of URL and body, and counts every load or post, so tests can see which page the screen
 * chose. Robolectric's web view fetches nothing, so engineLogsIn makes the login request itself
 * and then reports the parts page as finished through the screen's WebViewClient. The shadow's
 * static state outlives each test: posts is cleared in setUp, while asked is only compared against
 * an earlier reading in resume. setUp logs in customer 1234 through Host, so the screens have
 * credentials to post.
 */
package com.syberex.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.SdxServer;

/** The SDx web view against the site's stand-in; the test does the web engine's part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdxTest.RecordingWebView.class)
public class SdxTest {
    /**
     * The login form address. Each login post is expected here with user, password and vinNumber
     * fields.
     */
    private static final String EXTERNAL = "http://sdx.example/sdx/external.jsp";
    /**
     * The parts page. Reporting it as finished tells the screen the customer is logged in on the
     * site.
     */
    private static final String PARTS = "http://sdx.example/sdx/speeddial.jsp?vin=";
    private static SdxServer server;

    /** Records the posts that Robolectric's web view drops, and counts the pages asked for. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static so the test can read what the shadow instance recorded: one line per post,
         * holding the URL and then, if there is a body, a space and the body.
         */
        static final List<String> posts = new ArrayList<>();
        /**
         * This count only grows. Tests compare it with a reading taken just before, so it is never
         * reset.
         */
        static int asked;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            asked++;
            // A post without data records just the URL, as the logout post in
            // anotherCustomerLogsOutAndPostsAgain shows.
            posts.add(url + (data == null ? "" : " " + new String(data)));
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            asked++;
            // The inherited shadow still runs, so getLastLoadedUrl reports this address.
            super.loadUrl(url);
        }
    }

    @BeforeClass
    public static void startSite() throws Exception {
        // Port 80, because the site addresses above carry no port.
        server = new SdxServer(80);
    }

    @AfterClass
    public static void stopSite() {
        server.stop();
    }

    @Before
    public void setUp() {
        Host.device();
        Host.loggedIn("1234", "secret");
        RecordingWebView.posts.clear();
    }

    /**
     * Checks that the intent really targets the web view screen, then runs setup through resume so
     * the test waits for its first page or post.
     */
    private static ActivityController<WebViewActivity> openSdx(Intent intent) throws Exception {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<WebViewActivity> sdx = Robolectric.buildActivity(WebViewActivity.class, intent);
        resume(sdx::setup);
        return sdx;
    }

    /** Resumes the web view screen and waits for the page that its session check chose. */
    private static void resume(Runnable resume) throws Exception {
        // The count is read before the lifecycle step, so the wait ends on the first load or post
        // that step causes; a count of 5 before resume, for example, ends the wait at 6.
        int before = RecordingWebView.asked;
        resume.run();
        // The wait is needed because the screen's session check can pick its page after the
        // lifecycle call returns.
        Host.waitFor(() -> RecordingWebView.asked > before);
    }

    private static WebView webView(ActivityController<WebViewActivity> sdx) {
        return sdx.get().findViewById(R.id.webview);
    }

    /** The engine posts the login as the app asked, keeps the cookie and shows the parts page. */
    private static void engineLogsIn(ActivityController<WebViewActivity> sdx, String user) throws Exception {
        // Posts the same form body that the screen asked for, so the site records a session for
        // this user, as the engine would.
        HttpURLConnection post = (HttpURLConnection) new URL(EXTERNAL).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("user=" + user + "&password=secret&vinNumber=").getBytes());
        assertEquals(200, post.getResponseCode());
        // Tells the screen that the parts page finished loading, which is how it learns the login
        // went through.
        shadowOf(webView(sdx)).getWebViewClient().onPageFinished(webView(sdx), PARTS);
    }

    @Test
    public void findPartsNowPostsTheLoginWithAnEmptyVin() throws Exception {
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // Called directly with a null view. Find Parts Now opens the result screen without a VIN,
        // and that screen in turn opens the web view screen.
        scanner.clickFindPartsNow(null);
        ActivityController<ResultActivity> result = Robolectric.buildActivity(ResultActivity.class,
                shadowOf(scanner).getNextStartedActivity()).setup();
        openSdx(shadowOf(result.get()).getNextStartedActivity());
        // The first post is the login with an empty vinNumber.
        assertEquals(EXTERNAL + " user=1234&password=secret&vinNumber=", RecordingWebView.posts.get(0));

        // Pausing and resuming the result screen, as happens on return from the site, must not
        // open the web view screen again.
        result.pause().resume();
        assertNull("back from SDx, the result screen opens it again", shadowOf(result.get()).getNextStartedActivity());
    }

    @Test
    public void sendToSdxButtonPostsTheScannedVin() throws Exception {
        // The VIN_TO_SD_KEY preference is turned off before the result screen is built for the
        // VIN.
        Host.prefs().edit().putBoolean("VIN_TO_SD_KEY", false).commit();
        ResultActivity result = Host.result("1HGCM82633A004352");
        result.findViewById(R.id.send_sdx_button).performClick();
        // The button starts the web view screen and closes the result screen.
        assertTrue(result.isFinishing());
        openSdx(shadowOf(result).getNextStartedActivity());
        assertEquals(EXTERNAL + " user=1234&password=secret&vinNumber=1HGCM82633A004352", RecordingWebView.posts.get(0));
    }

    /**
     * Builds the intent that opens the web view screen with an empty VIN. Callers may remove the
     * VIN extra to test its absence.
     */
    private static Intent sdxIntent(String customerId) {
        return new Intent(Host.app(), WebViewActivity.class).putExtra("customerId", customerId)
                .putExtra("password", "secret").putExtra(ResultActivity.EXTRA_VIN, "");
    }

    @Test
    public void activeSessionShowsTheLastPageAndLostSessionPostsAgain() throws Exception {
        // Records 1234 as the last customer, so opening the screen for 1234 counts as the same
        // customer.
        Host.prefs().edit().putString("lastCustomerId", "1234").commit();
        ActivityController<WebViewActivity> sdx = openSdx(sdxIntent("1234"));
        engineLogsIn(sdx, "1234");

        // While the site session is active, a resume loads the last page instead of posting: there
        // is still one post, and the parts page is reloaded.
        resume(() -> sdx.pause().resume());
        assertEquals(1, RecordingWebView.posts.size());
        assertEquals(PARTS, shadowOf(webView(sdx)).getLastLoadedUrl());

        // Requesting the logout page directly ends the site session without the screen knowing.
        new URL("http://sdx.example/sdx/logout.jsp").openStream().close();
        resume(() -> sdx.pause().resume());
        // With the session gone, the next resume posts the login again, so a second post goes to
        // the login form.
        assertEquals(2, RecordingWebView.posts.size());
        assertTrue(RecordingWebView.posts.get(1).startsWith(EXTERNAL));
    }

    @Test
    public void anotherCustomerLogsOutAndPostsAgain() throws Exception {
        Host.prefs().edit().putString("lastCustomerId", "1234").commit();
        ActivityController<WebViewActivity> first = openSdx(sdxIntent("1234"));
        engineLogsIn(first, "1234");
        // The first screen is fully destroyed before a different customer opens the site.
        first.pause().stop().destroy();

        Intent noVin = sdxIntent("5678");
        // Even without the VIN extra, the screen still posts with an empty vinNumber.
        noVin.removeExtra(ResultActivity.EXTRA_VIN);
        openSdx(noVin);
        // Post 0 is the first login. The change of customer then shows as post 1, a logout post
        // with no body, and post 2, the login for 5678.
        assertEquals("http://sdx.example/sdx/logout.jsp", RecordingWebView.posts.get(1));
        assertEquals(EXTERNAL + " user=5678&password=secret&vinNumber=", RecordingWebView.posts.get(2));
    }

    @Test
    public void sessionCheckAgainstASlowSiteLeavesTheScreenFree() throws Exception {
        // Counted down once setup returns. The answering thread waits on it before it replies.
        CountDownLatch resumed = new CountDownLatch(1);
        AtomicBoolean heldUp = new AtomicBoolean();
        // Port 0 lets the system pick a free port, which is read back into the stored last page.
        try (ServerSocket site = new ServerSocket(0)) {
            Thread answer = new Thread(() -> {
                try (Socket request = site.accept()) {
                    // heldUp is true only if setup had not returned within 5 s while this request
                    // was still unanswered, which would mean the screen blocked on the site.
                    heldUp.set(!resumed.await(5, TimeUnit.SECONDS));
                    // A minimal HTTP/1.0 reply, so the session check can finish once setup has
                    // returned.
                    request.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nparts".getBytes());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            answer.start();
            // Points the last page at this socket, so the session check contacts it.
            Host.prefs().edit().putString("lastSdxUrl", "http://localhost:" + site.getLocalPort() + "/sdx/speeddial.jsp").commit();
            ActivityController<WebViewActivity> sdx = Robolectric.buildActivity(WebViewActivity.class, sdxIntent("1234"));
            resume(() -> {
                sdx.setup();
                resumed.countDown();
            });
            // Joining ensures heldUp is set before it is checked and before the socket is closed.
            answer.join();
        }
        assertFalse("the screen waited for the site's answer", heldUp.get());
    }

    @Test
    public void backKeyReturnsToTheLastPartsPageAndBackButtonCloses() throws Exception {
        ActivityController<WebViewActivity> sdx = openSdx(sdxIntent("1234"));
        WebViewClient engine = shadowOf(webView(sdx)).getWebViewClient();
        // Records two finished pages: the parts page, then a help page.
        engine.onPageFinished(webView(sdx), PARTS);
        engine.onPageFinished(webView(sdx), "http://sdx.example/sdx/help.jsp");

        // The back key is handled, returning true, and reloads the last parts page.
        assertTrue(sdx.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(PARTS, shadowOf(webView(sdx)).getLastLoadedUrl());
        // The on-screen back button, unlike the key, closes the screen.
        sdx.get().onClickBackButton(null);
        assertTrue(sdx.get().isFinishing());
    }

    @Test
    public void pdfPageIsDownloaded() throws Exception {
        ActivityController<WebViewActivity> sdx = openSdx(sdxIntent("1234"));
        engineLogsIn(sdx, "1234");
        File pdf = new File(Environment.getExternalStorageDirectory(), "Download/WPVinApp.pdf");
        // The Download folder must exist before the screen writes the file into it.
        pdf.getParentFile().mkdirs();

        // A finished page whose path ends in .pdf makes the screen download the file.
        shadowOf(webView(sdx)).getWebViewClient().onPageFinished(webView(sdx), "http://sdx.example/sdx/parts.pdf?vin=");
        // The file is read only after the toast appears, so the test relies on the toast following
        // the completed download.
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Please install a PDF reader to view this file.", ShadowToast.getTextOfLatestToast());
        // The saved file must start with the PDF header %PDF.
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));
    }
}
