/*
 * Sends one HTTP request and turns the reply into a Response that holds JSON, an error string or
 * an exception. A non-null parameter list makes it a form-encoded POST, and a null list makes it a
 * GET. The body is read whole as UTF-8, and only a 200 reply without an "error" key yields JSON.
 * Expected failures are caught and returned as a Response rather than thrown.
 */
package com.ralbelor.shruti.net;

import android.content.Context;
import android.net.Uri;

import com.ralbelor.shruti.R;
import com.ralbelor.shruti.util.NetworkUtil;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets a URL as JSON.
 */
public class JSONRequest {
	public int SERVER_TIMEOUT = 10000;
	public String mUrl;
	public ArrayList<NameValuePair> mParams;
	
	/**
	 * Represents response from JSONRequest, arranged as (Exception, String,
	 * JSONObject)
	 */
	public static class Response {
		public Exception exc;
		public String error;
		public JSONObject json;

		public Response(Exception exc) {
			this.exc = exc;
			// exc must be non-null. An IOException with the message "timed out" yields the error
			// "IOException: timed out".
			error = exc.getClass().getSimpleName() + ": " + exc.getLocalizedMessage();
		}

		public Response(String error) {
			this.error = error;
		}

		public Response(JSONObject response) {
			this.json = response;
		}

		public Response(JSONObject response, String error) {
			this.json = response;
			this.error = error;
		}
	}

	public JSONRequest(Uri contentUri, ArrayList<NameValuePair> params) {
		this.mUrl = contentUri.toString();
		this.mParams = params;
	}

	/** Perform the request and return the result. */
	public Response go(Context context) {
		try {
			HttpClient httpClient = NetworkUtil.httpClient(context);

			HttpUriRequest req = null;

			if (mParams != null) {
				HttpEntity entity = null;

				try {
					entity = new UrlEncodedFormEntity(mParams);
				} catch (UnsupportedEncodingException uee) {
					return new Response(uee);
				}

				HttpPost httpPost = new HttpPost(mUrl);
				/* Set the request. */
				httpPost.addHeader(entity.getContentType());
				httpPost.setEntity(entity);

				req = httpPost;

			} else {
				req = new HttpGet(mUrl);
			}

			HttpResponse resp = httpClient.execute(req);

			final int code = resp.getStatusLine().getStatusCode();

			// getContentLength returns -1 when the length is unknown, so the capacity becomes 0
			// and the builder grows as it reads. A 500-byte body starts with a capacity of 501.
			StringBuilder outputBuilder = new StringBuilder(
					(int) resp.getEntity().getContentLength() + 1);
			// One reader decodes the whole body, so a character split across two reads stays whole.
			Reader entityStream = new InputStreamReader(resp.getEntity().getContent(), "UTF-8");
			char[] buffer = new char[64 * 1024];
			int read = -1;

			while (-1 != (read = entityStream.read(buffer))) {
				outputBuilder.append(buffer, 0, read);
			}
			entityStream.close();

			System.gc();
			String jsonStr = outputBuilder.toString();
			outputBuilder = null;
			System.gc();

			// Any non-200 status returns the raw body as the error string, without trying to parse
			// it.
			if (code != 200) {
				return new Response(jsonStr);
			}

			try {
				JSONObject jsonRsp = new JSONObject(jsonStr);
				// A 200 reply whose JSON has an "error" key is still a failure, and it carries
				// that key's string value.
				return jsonRsp.has("error") ? new Response(
						jsonRsp.getString("error")) : new Response(jsonRsp);
			} catch (JSONException e) {
				Crashlytics.log("Parsing expected JSON response failed.");
				return new Response(
						context.getString(R.string.sync_invalid_json));
			} finally {
				jsonStr = null;
				System.gc();
			}
		} catch (IOException e) {
			Crashlytics.logException(e);
			return new Response(e);
		} catch (OutOfMemoryError e) {
			Crashlytics.logException(e);
			return new Response(
					context.getString(R.string.out_of_memory_generic));
		} catch (IllegalArgumentException e) {
			Crashlytics.logException(e);
			return new Response("Invalid customer ID");
		}
	}
}
