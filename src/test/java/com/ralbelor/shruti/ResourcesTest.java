/*
 * Robolectric tests that run Home's sync against the stub server and check the resources it lists,
 * downloads and opens, and also cover About, the external-link pages and the device-key screen.
 * The helpers build on one another: home() sets the free space that StatFs reports before Home
 * starts, downloaded() adds a resource, waits for Home to start DownloadService and then runs that
 * service on the test thread, and status() opens the download list from Home's action bar. The
 * stub server is shared across tests, so any resource added through ADDED is removed after each
 * test. The two nested shadows replace the native PDF engine so that PDFViewerActivity can open a
 * page.
 */
package com.ralbelor.shruti;

import static com.ralbelor.shruti.TestSupport.PASSWORD;
import static com.ralbelor.shruti.TestSupport.USER;
import static com.ralbelor.shruti.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.ralbelor.shruti.activity.AboutActivity;
import com.ralbelor.shruti.activity.DeviceKeyInputActivity;
import com.ralbelor.shruti.activity.ExternalLinkActivity;
import com.ralbelor.shruti.activity.HomeActivity;
import com.ralbelor.shruti.activity.LoginActivity;
import com.ralbelor.shruti.activity.PDFViewerActivity;
import com.ralbelor.shruti.activity.ResourceStatusActivity;
import com.ralbelor.shruti.activity.ResourceViewerActivity;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.service.DownloadService;
import com.ralbelor.shruti.util.ActivityUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Issue 8: resources, About, external pages and the device-key screen. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * With 4 KiB blocks, 256 blocks make 1 MiB, so 50 * MB is 12800 blocks, or 50 MiB free.
     */
    private static final int MB = 256; // StatFs blocks of 4 KiB
    /**
     * Index 0 is the resource that downloaded() adds, and the tests expect it to end in an error.
     * Indexes 1 and 2 test naming: one path has a query, and one file has no extension.
     */
    private static final String[] ADDED = {"{base}files/missing.pdf", "{base}files/guides/Ear.PNG?v=2.pdf", "{base}files/notes"};

    /** The stub server outlives the test: the resources added here leave its sync again. */
    @After
    public void removeAddedResources() throws Exception {
        // Every entry is removed after every test, whichever ones that test added.
        for (String url : ADDED) {
            TestSupport.server().removeResource(url);
        }
    }

    /** Home opened with the session, external storage having that many free blocks (internal 100 MB). */
    private static HomeActivity home(int externalBlocks) throws Exception {
        // The stats must be registered before the activity is built, because Home reads free space
        // while it is being set up. Callers pick the external free space to decide whether the
        // low-storage warning shows, while internal storage always has 100 MiB free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000 * MB, externalBlocks, externalBlocks);
        ShadowStatFs.registerStats(app().getFilesDir(), 1000 * MB, 100 * MB, 100 * MB);
        // setup() takes the activity through create, start and resume. The loggedIn extras give
        // Home a session, so it syncs without a login screen.
        return Robolectric.buildActivity(HomeActivity.class, new Intent(app(), HomeActivity.class)
                .putExtras(TestSupport.loggedIn(USER, PASSWORD))).setup().get();
    }

    /** The next started service of that class, skipping others; null when none. */
    private static Intent startedService(Class<?> cls) {
        // Each call to getNextStartedService removes that intent from the queue. Intents for other
        // services are skipped and dropped, so a later call cannot see them.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        return null;
    }

    private static void grantStorage() {
        // Permission is granted on the shadow application only. The grant must come before Home
        // checks it, or Home asks through TedPermission instead of starting the download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Home synced with the storage permission granted, and the DownloadService it started run. */
    private static HomeActivity downloaded() throws Exception {
        // The grant and the added resource must both come before home(), so that the sync sees
        // missing.pdf and Home starts DownloadService directly.
        grantStorage();
        TestSupport.server().addResource(ADDED[0]);
        HomeActivity home = home(50 * MB);
        Intent[] service = new Intent[1];
        // The sync runs off the test thread, so the test polls until the service has been started.
        // A one-element array lets the lambda hand the intent back.
        TestSupport.waitFor(() -> (service[0] = startedService(DownloadService.class)) != null);
        // handleIntent runs the service's work on the test thread, so every download has finished
        // by the time this returns.
        Robolectric.buildIntentService(DownloadService.class, service[0]).create().handleIntent();
        return home;
    }

    /**
     * Builds a map from each row's short_name to the given column. If two rows share a short name,
     * the later row wins.
     */
    private static Map<String, String> resources(String column) {
        Map<String, String> m = new HashMap<>();
        try (Cursor c = app().getContentResolver().query(ClickDBHelper.ResourcesSQLFormat.CONTENT_URI,
                new String[]{"short_name", column}, null, null, null)) {
            // Moving to -1 and then stepping with moveToNext visits every row, and an empty cursor
            // never enters the loop. The try-with-resources closes the cursor.
            for (c.moveToPosition(-1); c.moveToNext(); ) {
                m.put(c.getString(0), c.getString(1));
            }
        }
        return m;
    }

    private static View actionBarView(Activity activity, int id) {
        // The back layout and right icon are in the support action bar's custom view, not in the
        // content view.
        return ((AppCompatActivity) activity).getSupportActionBar().getCustomView().findViewById(id);
    }

    /** The URL of a file whose server sends a part of it and then drops the connection. */
    private static String cutOff() throws IOException {
        // Port 0 lets the system pick a free port, and the socket listens only on loopback with a
        // backlog of one. The thread serves a single connection.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket server = socket; Socket client = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                // Reads the request headers up to the blank line that ends them before replying.
                while (!request.readLine().isEmpty()) {
                }
                // The reply sends one chunk of 0x10 = 16 bytes ("%PDF-1.4 partial") and no closing
                // zero-length chunk. The try-with-resources then closes the socket, so the client
                // sees the body end part way through.
                client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/pdf\r\n"
                        + "Transfer-Encoding: chunked\r\n\r\n10\r\n%PDF-1.4 partial\r\n").getBytes("UTF-8"));
            } catch (Exception ignored) {
            }
        }).start();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/files/cut.pdf";
    }

    @Test
    public void syncWithStorageGrantedDownloadsEveryResource() throws Exception {
        // cut.pdf is not in ADDED, so the finally block removes it itself.
        String cut = cutOff();
        TestSupport.server().addResource(cut);
        try {
            downloaded();
        } finally {
            TestSupport.server().removeResource(cut);
        }
        assertFalse(storageWarned());
        Map<String, String> status = resources("resource_status");
        // There are 9 rows: 7 that finish, plus missing.pdf and cut.pdf, which both fail.
        assertEquals(9, status.size());
        assertEquals("40_error_stop", status.remove("missing.pdf"));
        // A download that breaks off part way is an error too, and leaves no file that passes for it.
        assertEquals("40_error_stop", status.remove("cut.pdf"));
        for (String s : status.values()) {
            assertEquals("50_finished", s);
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "shruti/resources");
        // The directory holds exactly 7 files, one per finished row, so the broken download left
        // no file behind.
        assertEquals(7, dir.list().length);
        // The local name joins the URL path segments without slashes, so files/tone.wav is stored
        // as filestone.wav. Comparing lengths with the stub's data file checks that the whole file
        // was downloaded.
        assertEquals(new File("stubs/server/data/files/tone.wav").length(), new File(dir, "filestone.wav").length());
    }

    @Test
    public void homeAsksForStorageAndDownloadsOnGrant() throws Exception {
        HomeActivity home = home(50 * MB);
        // No permission has been granted, so Home's first started activity is the TedPermission
        // request.
        Intent ask = shadowOf(home).getNextStartedActivity();
        assertEquals(TedPermissionActivity.class.getName(), ask.getComponent().getClassName());
        // The test reads the sync task through reflection so it can wait until the sync is done
        // before checking that no download started.
        Field task = HomeActivity.class.getDeclaredField("mSyncTask");
        task.setAccessible(true);
        AsyncTask<?, ?, ?> sync = (AsyncTask<?, ?, ?>) task.get(home);
        TestSupport.waitFor(() -> sync.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(startedService(DownloadService.class));
        grantStorage();
        // The result is delivered straight to TedPermissionActivity with request code 1, and that
        // path is what starts DownloadService.
        Robolectric.buildActivity(TedPermissionActivity.class, ask).setup().get().onRequestPermissionsResult(1,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(startedService(DownloadService.class));
    }

    /** ResourceStatusActivity as Home's download icon opens it, with its list laid out. */
    private static ActivityController<ResourceStatusActivity> status(HomeActivity home) {
        // The click starts ResourceStatusActivity, and its intent is taken from Home's queue of
        // started activities.
        actionBarView(home, R.id.action_bar_right_icon).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ResourceStatusActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<ResourceStatusActivity> status = Robolectric.buildActivity(ResourceStatusActivity.class, next).setup();
        // populateItems creates the list's child views, so getChildAt works in the tests.
        shadowOf((ListView) status.get().findViewById(R.id.resource_listview)).populateItems();
        return status;
    }

    @Test
    public void downloadIconListsResourcesBySection() throws Exception {
        ActivityController<ResourceStatusActivity> status = status(downloaded());
        ListView list = (ListView) status.get().findViewById(R.id.resource_listview);
        List<String> rows = new ArrayList<>();
        // Section headers are plain TextViews, while resource rows hold their name in
        // resource_item. Both kinds are read here, so the expected order includes the headers.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.resource_item))).getText().toString());
        }
        assertEquals("[Pending, PDF, screening-guide.pdf, Image, ear.png, Video, hand-washing.mp4, otoscopy.3gp, "
                + "Audio, tone.wav, greeting.mp3, misc., readme.txt, Not Download, missing.pdf]", rows.toString());
        // The count is filled in asynchronously, so the test waits until the text is not empty.
        TextView number = (TextView) status.get().findViewById(R.id.resource_progress_number);
        TestSupport.waitFor(() -> number.getText().length() > 0);
        // This test adds no cut.pdf, so there are 8 resources: 7 downloaded and missing.pdf.
        assertEquals("Files downloaded: 7 / 8", number.getText().toString());
        // the half-second refreshes close the cursors they count with
        int open = ShadowCloseGuard.getErrors().size();
        // 1600 ms covers three half-second periods. Idling the main looper then runs the refreshes
        // that were posted.
        Thread.sleep(1600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(open, ShadowCloseGuard.getErrors().size());
        // Destroying the activity stops its refreshes, so none run after the test.
        status.destroy();
    }

    @Test
    @Config(shadows = {FilePdfRenderer.class, FilePdfPage.class})
    public void tappedResourcesOpenInTheViewer() throws Exception {
        ActivityController<ResourceStatusActivity> status = status(downloaded());
        ListView list = (ListView) status.get().findViewById(R.id.resource_listview);
        Map<String, ActivityController<ResourceViewerActivity>> viewers = new HashMap<>();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports a 1000 ms duration with no preparation delay. The create
        // listener records player shadows in the order they are created, and the assertions below
        // take the first one as the audio viewer's player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = (TextView) list.getChildAt(i).findViewById(R.id.resource_item);
            // Only one file of each kind (image, video, audio, PDF) is opened.
            if (item != null && item.getText().toString().matches("ear.png|hand-washing.mp4|tone.wav|screening-guide.pdf")) {
                shadowOf(list).performItemClick(i);
                // Each click starts a viewer, and its intent is taken at once so the next click's
                // intent comes next in the queue.
                Intent next = shadowOf(status.get()).getNextStartedActivity();
                assertEquals(ResourceViewerActivity.class.getName(), next.getComponent().getClassName());
                viewers.put(item.getText().toString(), Robolectric.buildActivity(ResourceViewerActivity.class, next).setup());
            }
        }
        status.destroy();
        File dir = new File(Environment.getExternalStorageDirectory(), "shruti/resources");
        LinearLayout image = (LinearLayout) viewers.get("ear.png").get().findViewById(R.id.resource_view_layout);
        assertNotNull(((ImageView) image.getChildAt(0)).getDrawable());
        LinearLayout video = (LinearLayout) viewers.get("hand-washing.mp4").get().findViewById(R.id.resource_view_layout);
        assertEquals(new File(dir, "fileshand-washing.mp4").getPath(), shadowOf((VideoView) video.getChildAt(0)).getVideoPath());
        assertTrue(((VideoView) video.getChildAt(0)).isPlaying());
        assertEquals(new File(dir, "filestone.wav").getPath(), players.get(0).getSourceUri().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        viewers.get("tone.wav").destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState()); // leaving the viewer frees the player
        Activity pdf = viewers.get("screening-guide.pdf").get();
        // The PDF viewer does not show the file itself. It finishes and passes the path on to
        // PDFViewerActivity.
        assertTrue(pdf.isFinishing());
        Intent next = shadowOf(pdf).getNextStartedActivity();
        assertEquals(PDFViewerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(new File(dir, "filesscreening-guide.pdf").getPath(), next.getStringExtra("net.sf.andpdf.extra.PDFFILENAME"));
        Activity viewer = Robolectric.buildActivity(PDFViewerActivity.class, next).setup().get();
        // Inside the activity's content root, the first child's first child is expected to hold a
        // single page view.
        ViewGroup pages = (ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, ((ViewGroup) pages.getChildAt(0)).getChildCount());
    }

    /**
     * The platform's PDF engine is native code that Robolectric lacks: this one reads the page count
     * and the first page's size from the file itself, and draws nothing.
     */
    @Implements(PdfRenderer.class)
    public static class FilePdfRenderer {
        /**
         * This is the PdfRenderer this shadow stands for. openPage passes it to the Page
         * constructor so that the page's shadow can find this one.
         */
        @RealObject PdfRenderer renderer;
        /**
         * The page count and the first page's size are set once in the constructor and read by
         * FilePdfPage.
         */
        int pages;
        int width;
        int height;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            // ISO-8859-1 maps each byte to one char, so the regexes can scan a binary PDF without
            // decoding errors.
            String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), "ISO-8859-1");
            // The \b after Page stops "/Type /Pages" from matching, because there is no word
            // boundary between "Page" and "s". Only page objects are counted.
            for (Matcher page = Pattern.compile("/Type\\s*/Page\\b").matcher(pdf); page.find(); ) {
                pages++;
            }
            // Only the first MediaBox with a 0 0 origin is used, so "/MediaBox [0 0 612 792]"
            // gives a width of 612 and a height of 792. If no such box exists, group() throws and
            // the renderer cannot be built.
            Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*0\\s+0\\s+(\\d+)\\s+(\\d+)").matcher(pdf);
            box.find();
            width = Integer.parseInt(box.group(1));
            height = Integer.parseInt(box.group(2));
        }

        @Implementation
        protected int getPageCount() {
            return pages;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Calling the Page constructor through reflection runs FilePdfPage's __constructor__,
            // which links the new page to this renderer's shadow.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
        }

        /**
         * Nothing native was opened, so there is nothing to release.
         */
        @Implementation
        protected void close() {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class FilePdfPage {
        FilePdfRenderer document;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // Shadow.extract returns the FilePdfRenderer that shadows the renderer, which gives
            // the page the parsed width and height.
            document = Shadow.extract(renderer);
        }

        @Implementation
        protected int getWidth() {
            return document.width;
        }

        @Implementation
        protected int getHeight() {
            return document.height;
        }

        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {
        }

        @Implementation
        protected void close() {
        }
    }

    private static boolean storageWarned() {
        // getShownDialogs can include dialogs that were shown and later dismissed, so isShowing
        // limits the match to a warning still on screen.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage().toString()
                    .equals(app().getString(R.string.main_storage_space_low_suggestion))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void lowStorageWarnsOnHome() throws Exception {
        // 10 * MB - 1 is 2559 blocks, one 4 KiB block short of 10 MiB, which is enough to make
        // Home warn.
        home(10 * MB - 1);
        assertTrue(storageWarned());
    }

    @Test
    public void aboutSendsFeedbackMailAndBackCloses() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.about_contact_feedback).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        // Feedback goes through a chooser, and the chooser wraps the actual mailto intent in
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" 1.0.0"));
        actionBarView(about, R.id.action_bar_back_layout).performClick();
        assertTrue(about.isFinishing());
    }

    /**
     * Checks that the page loads the URL from its external_link extra, shows its progress view
     * while loading and hides it when done, and closes on Back.
     */
    private static void assertShowsPage(Intent intent) {
        assertEquals(ExternalLinkActivity.class.getName(), intent.getComponent().getClassName());
        ExternalLinkActivity page = Robolectric.buildActivity(ExternalLinkActivity.class, intent).setup().get();
        WebView web = (WebView) page.findViewById(R.id.external_link_webview);
        String url = intent.getStringExtra("external_link");
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        View progress = page.findViewById(R.id.external_link_progress);
        // The shadow WebView loads nothing, so the page-start and page-finish callbacks are called
        // by hand.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, progress.getVisibility());
        actionBarView(page, R.id.action_bar_back_layout).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void loginPrivacyPolicyAndForgotPasswordOpenTheirPages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView agreement = (TextView) login.findViewById(R.id.tvPrivacyPolicy);
        Spanned text = (Spanned) agreement.getText();
        // The first clickable span in the agreement text must cover exactly the privacy policy
        // words, and clicking it opens that page.
        ClickableSpan span = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals(login.getString(R.string.privacy_policy),
                text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        span.onClick(agreement);
        assertShowsPage(shadowOf(login).getNextStartedActivity());
        login.findViewById(R.id.forgot_password).performClick();
        assertShowsPage(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void deviceKeyLooksUpTheCustomerAndCloses() throws Exception {
        // The customer id is the stub server's host and port, so the lookup is served locally.
        String id = "127.0.0.1:" + TestSupport.server().getPort();
        // Clearing the stored auth first means the stored id and URL checked below can only come
        // from this screen.
        ActivityUtil.forgetAuth(app());
        DeviceKeyInputActivity key = Robolectric.buildActivity(DeviceKeyInputActivity.class).setup().get();
        ((EditText) key.findViewById(R.id.customer_id_edittext)).setText(id);
        key.findViewById(R.id.dev_key_button).performClick();
        // The lookup runs asynchronously, so the test waits until the screen finishes itself.
        TestSupport.waitFor(key::isFinishing);
        assertEquals(id, ActivityUtil.getCustomerId(app()));
        assertEquals("http://" + id + "/", ActivityUtil.getCustomerUrl(app()));
    }

    @Test
    public void resourcesAreNamedAndCategorizedByTheirUrlPath() throws Exception {
        // ADDED[1] carries a query ("?v=2.pdf"), yet the short name is Ear.PNG and the category is
        // Image, so naming and categorizing ignore the query. ADDED[2] has no extension and is
        // filed under misc.
        TestSupport.server().addResource(ADDED[1]);
        TestSupport.server().addResource(ADDED[2]);
        TestSupport.sync(USER, PASSWORD);
        assertEquals("Image", resources("category").get("Ear.PNG"));
        // The path segments files, guides and Ear.PNG are joined without separators to make the
        // stored name.
        assertEquals("filesguidesEar.PNG", resources("name").get("Ear.PNG"));
        assertEquals("misc.", resources("category").get("notes"));
    }

    @Test
    public void resourceFileOpensAndStaysWhenADeleteMatchesNoRow() throws Exception {
        // A sync first fills the resources table, and then the shared helper checks that a delete
        // matching no row leaves the file able to open, using the resource_status column.
        TestSupport.sync(USER, PASSWORD);
        TestSupport.assertFileOutlivesADeleteOfNoRow(
                ContentUris.withAppendedId(ClickDBHelper.ResourcesSQLFormat.CONTENT_URI, 0), "resource_status");
    }
}
