// Part of the TedPermission stand-in: a transparent activity that asks the platform for the
// missing permissions and reports the outcome to the waiting PermissionListener.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class TedPermissionActivity extends Activity {
    private static final String EXTRA_ID = "tedpermission.id";
    private static final String EXTRA_PERMISSIONS = "tedpermission.permissions";
    private static final String EXTRA_DENIED_MESSAGE = "tedpermission.denied_message";

    private static final SparseArray<PermissionListener> listeners = new SparseArray<>();
    private static int lastId;

    static void request(Context context, ArrayList<String> permissions, int deniedMessage,
                        PermissionListener listener) {
        int id = ++lastId;
        listeners.put(id, listener);
        context.startActivity(new Intent(context, TedPermissionActivity.class)
                .putExtra(EXTRA_ID, id)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, permissions)
                .putExtra(EXTRA_DENIED_MESSAGE, deniedMessage));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            List<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checked again, as an interrupted request reports empty results.
        List<String> denied = new ArrayList<>();
        for (String permission : getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS)) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        int id = getIntent().getIntExtra(EXTRA_ID, 0);
        PermissionListener listener = listeners.get(id);
        listeners.remove(id);
        int deniedMessage = getIntent().getIntExtra(EXTRA_DENIED_MESSAGE, 0);
        // When a permission is denied and a message is set, this stub only shows the message as a
        // long Toast, while TedPermission shows it in a dialog.
        if (!denied.isEmpty() && deniedMessage != 0) {
            Toast.makeText(this, deniedMessage, Toast.LENGTH_LONG).show();
        }
        finish();
        // Null only when the process was restarted while the request was open.
        if (listener != null) {
            if (denied.isEmpty()) {
                listener.onPermissionGranted();
            } else {
                listener.onPermissionDenied(denied);
            }
        }
    }
}
