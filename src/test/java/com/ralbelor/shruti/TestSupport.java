package com.ralbelor.shruti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.ralbelor.shruti.auth.LocalAuthentication;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.net.JSONRequest;
import com.ralbelor.shruti.sync.QuestionnaireSyncHelper;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.ContextUtil;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.CustomerServer;

/** What the tests share: the stub server in-process, a synced user, network state, waiting. */
final class TestSupport {
    static final String USER = "nurse001";
    static final String PASSWORD = "asha-pass-1";
    static final String EMAIL = "asha@example.org";

    private static CustomerServer server;

    private TestSupport() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stub server (one per test sandbox, on a free port), with the app pointed at it. */
    static CustomerServer server() throws Exception {
        if (server == null) {
            server = new CustomerServer(new File("stubs/server/data"));
            server.start(0);
        }
        ActivityUtil.setCustomerId(app(), "127.0.0.1:" + server.getPort(), Uri.parse(server.getBaseUrl()));
        return server;
    }

    /** A server on a free local port that answers each request with the handler; stop it after use. */
    static HttpServer localServer(HttpHandler handler) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", handler);
        s.start();
        return s;
    }

    /** Points the app at a port where no server listens (the customer server cannot be reached). */
    static void serverUnreachable() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ActivityUtil.setCustomerId(app(), "127.0.0.1:" + port, Uri.parse("http://127.0.0.1:" + port + "/"));
    }

    /** Syncs the user's data from the stub as the login does (QuestionnaireSyncHelper.save). */
    static void sync(String user, String password) throws Exception {
        server();
        ContextUtil.setPrefsString(app(), "com.ralbelor.shruti.Preferences.username", "prefs_username", user);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", user));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("format_version", "2"));
        JSONRequest.Response r = new JSONRequest(Uri.withAppendedPath(
                Uri.parse(ActivityUtil.getCustomerUrl(app())), app().getString(R.string.config_authPath)), params).go(app());
        assertNull(r.error);
        assertNull(QuestionnaireSyncHelper.save(r).error);
    }

    /** A synced user who has logged in on this device before (in table users), with the session extras. */
    static Bundle loggedIn(String user, String password) throws Exception {
        sync(user, password);
        ContentValues values = new ContentValues();
        values.put("user_name", user);
        app().getContentResolver().insert(ClickDBHelper.UserSQLFormat.CONTENT_URI, values);
        return new LocalAuthentication().extrasForUser(app(), user, password);
    }

    /** Writes the file of a provider's row, then deletes the row with a selection that matches no row: the file stays. */
    static void assertFileOutlivesADeleteOfNoRow(Uri row, String column) throws IOException {
        ContentResolver resolver = app().getContentResolver();
        try (OutputStream out = resolver.openOutputStream(row)) {
            out.write(7);
        }
        assertEquals(0, resolver.delete(row, column + " = ?", new String[] {"none"}));
        try (InputStream in = resolver.openInputStream(row)) {
            assertEquals(7, in.read());
        }
    }

    static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Waits until no AsyncTask runs or waits, then runs what they posted. */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
