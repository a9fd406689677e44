package com.ralbelor.shruti.auth;

import android.app.Activity;
import android.net.Uri;

import com.ralbelor.shruti.Constants;
import com.ralbelor.shruti.R;
import com.ralbelor.shruti.net.JSONRequest;
import com.ralbelor.shruti.net.JSONRequest.Response;
import com.cogini.DetachableProgressTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the server of a customer ID: an ID of the form ip:port is the server itself
 * (http://ip:port/), any other is looked up at Constants.CUSTOMER_ID_URL/<id>, which answers
 * {"url": base}. On success customerUrlBase holds the base; the response is never null.
 */
public class CustomerLookupTask extends DetachableProgressTask<Void, Response> {
    protected String customer;
    protected Uri customerUrlBase;

    public CustomerLookupTask(Activity owner, String customer) {
        super(owner, R.string.sync_popup_title, R.string.sync_connecting);
        this.customer = customer;
    }

    @Override
    protected Response doInBackground(Void... params) {
        Response r;
        try {
            if (customer.matches("\\d{1,3}(\\.\\d{1,3}){3}:\\d{2,5}")) {
                r = new Response(new JSONObject().put("url", "http://" + customer + "/"));
            } else {
                r = new JSONRequest(Uri.withAppendedPath(Constants.CUSTOMER_ID_URL, customer), null).go(ctx);
                if (r.error != null || r.json == null) {
                    return r;
                }
            }
            customerUrlBase = Uri.parse(r.json.getString("url"));
            return r;
        } catch (JSONException e) {
            return new Response(__(R.string.sync_invalid_json));
        }
    }
}
