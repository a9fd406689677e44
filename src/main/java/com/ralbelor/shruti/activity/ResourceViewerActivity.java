package com.ralbelor.shruti.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.ralbelor.shruti.Constants;
import com.ralbelor.shruti.R;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class ResourceViewerActivity extends Activity {
    private MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.resource_view);

        LinearLayout resourceViewLayout = (LinearLayout) findViewById(R.id.resource_view_layout);

        //Retrieve file from local storage using the specified URL from the intent.
        String resourceURL = getIntent().getStringExtra(ActivityUtil.INTENT_ACTION_RESOURCE_URL);
        File dir = new File(Environment.getExternalStorageDirectory(), Constants.RESOURCE_DIRECTORY_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, resourceURL);
        if (!isInsideDirectory(dir, file)) {
            finish();
            return;
        }

        String extension = IOUtil.getFileExtension(resourceURL).toLowerCase(Locale.getDefault());

        //Check if file is pdf and launch intent to open PDF viewer.
        if (extension.equalsIgnoreCase("pdf")) {
            Intent intent = new Intent(this, PDFViewerActivity.class);
            intent.putExtra("net.sf.andpdf.extra.PDFFILENAME", file.getAbsolutePath());
            startActivity(intent);
            finish();
        }
        //Check if file is image and open.
        if (Arrays.asList(IOUtil.IMAGE_EXTENSIONS).contains(extension)) {
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
            ImageView imageView = new ImageView(this);
            imageView.setImageBitmap(bmp);
            resourceViewLayout.addView(imageView);
        }
        //Check if file is video and open.
        if (Arrays.asList(IOUtil.VIDEO_EXTENSIONS).contains(extension)) {
            VideoView videoView = new VideoView(this);
            videoView.setVideoPath(file.getAbsolutePath());
            videoView.start();
            resourceViewLayout.addView(videoView);
        }
        //Check if file is audio and open.
        if (Arrays.asList(IOUtil.AUDIO_EXTENSIONS).contains(extension)) {
            try {
                // MediaPlayer.create returns an already prepared player
                mediaPlayer = MediaPlayer.create(this, Uri.parse(file.getAbsolutePath()));
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The audio plays while this screen is open; leaving it stops and frees the player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
