// Stand-in for the outside library's DeviceUuidFactory: one random UUID per install, kept in the
// app's preferences.
package com.cogini;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralbelor.shruti.Constants;

import java.util.UUID;

public class DeviceUuidFactory {
    private final Context context;

    public DeviceUuidFactory(Context context) {
        this.context = context.getApplicationContext();
    }

    public UUID getDeviceUuid() {
        synchronized (DeviceUuidFactory.class) {
            SharedPreferences prefs = context.getSharedPreferences(Constants.Prefs.UUID_PREFS_FILE, 0);
            String id = prefs.getString(Constants.Prefs.UUID_PREFS_DEVICE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(Constants.Prefs.UUID_PREFS_DEVICE_ID, id).commit();
            }
            return UUID.fromString(id);
        }
    }
}
