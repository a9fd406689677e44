package com.ralbelor.shruti.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralbelor.shruti.Constants;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Network state and the HTTP client that every request goes through.
 */
public class NetworkUtil {

    public static boolean hasNetConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A client with the connection and socket timeouts of Constants (seconds, here in ms). */
    public static HttpClient httpClient(Context context) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, Constants.CONNECTION_TIMEOUT_SECONDS * 1000);
        HttpConnectionParams.setSoTimeout(params, Constants.SOCKET_TIMEOUT_SECONDS * 1000);
        return new DefaultHttpClient(params);
    }
}
