/*
 * Lets the user draw a signature and returns it to the calling activity. Done takes a bitmap of
 * the drawing view, saves it as a PNG in the external cache directory, and returns its file Uri
 * under SignatureElement.SIGNATURE_BITMAP with RESULT_OK; Cancel returns RESULT_CANCELED with no
 * data.
 */
package com.ralbelor.shruti.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralbelor.shruti.R;
import com.ralbelor.shruti.procedure.SignatureElement;
import com.ralbelor.shruti.view.DrawingView;

import java.io.File;
import java.io.FileOutputStream;

public class SignatureActivity extends Activity implements View.OnClickListener {

    private DrawingView mDrawingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        Button cancelButton = (Button) findViewById(R.id.signature_cancel);
        cancelButton.setOnClickListener(this);

        Button doneButton = (Button) findViewById(R.id.signature_done);
        doneButton.setOnClickListener(this);

        mDrawingView = (DrawingView) findViewById(R.id.signature_drawing_view);
    }

    @Override
    public void onClick(View v) {
        switch ( v.getId() ) {
            case R.id.signature_cancel:
                setResult(RESULT_CANCELED);
                break;

            case R.id.signature_done:
                // The drawing cache is enabled first so that getDrawingCache renders the current
                // strokes into a bitmap.
                mDrawingView.setDrawingCacheEnabled(true);
                Bitmap bitmap = mDrawingView.getDrawingCache();
                Uri imageUri = getImageUri(this, bitmap);
                Intent data = new Intent();
                data.putExtra(SignatureElement.SIGNATURE_BITMAP, imageUri);
                setResult(RESULT_OK, data);
                break;
        }
        // Reached after either button, so the screen always closes once a result has been set.
        finish();
    }

    private Uri getImageUri(Context context, Bitmap inImage) {
        try {
            // Every save uses the same fixed name, so a new signature overwrites the previous
            // file.
            File f = new File(context.getExternalCacheDir(), "signature.png");
            if ( f.getParentFile() != null ) {
                f.getParentFile().mkdirs();
            }
            FileOutputStream out = new FileOutputStream(f);
            // PNG is lossless, so the quality value of 100 does not affect the output.
            inImage.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

            return Uri.fromFile(f);
        }
        catch ( Exception e ) {
            e.printStackTrace();
            // Any failure yields null, which the Done branch still puts into the result as the Uri
            // extra.
            return null;
        }
    }


}
