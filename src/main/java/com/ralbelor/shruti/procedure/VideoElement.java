/*
 * Lets the user record a video of up to 60 seconds, keep a copy with an optional caption, and
 * preview or delete it. The record button launches the capture intent. onActivityResult copies the
 * result into the external cache dir as "Video_" plus the id, writes a JPEG thumbnail beside it,
 * and deletes the source from its content provider. updateView switches the widgets on whether a
 * video is held. Deletion goes through a confirmation dialog whose positive button removes both
 * files. The file name and caption are saved to and restored from JSON, and the file is exposed as
 * a bundled resource.
 */
package com.ralbelor.shruti.procedure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralbelor.shruti.R;
import com.ralbelor.shruti.activity.ProcedureRunnerActivity;
import com.ralbelor.shruti.model.Procedure;
import com.ralbelor.shruti.util.BitmapUtil;
import com.ralbelor.shruti.util.ContextUtil;
import com.ralbelor.shruti.util.IOUtil;
import com.cogini.OnActivityResultListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A question allowing to attach a caption and a video to the Answer.
 * It displays a thumbnail of the video.
 */
public class VideoElement extends ProcedureElement implements
        TextWatcher, View.OnClickListener,
        OnActivityResultListener, DialogInterface.OnClickListener {

    /**
     * Request code for the capture intent; onActivityResult handles only this code.
     */
    public static final int RECORD_VIDEO = 1;
    private EditText captionEntry;
    private String caption;
    private Button recordButton;
    private Button deleteButton;
    private ImageView videoPreview;
    /**
     * A file name relative to dirname, not a full path; null means no video.
     */
    private String video;
    private File dirname;

    public VideoElement(Context context, Procedure mProcedure, JSONObject data) throws JSONException {
        super(context, mProcedure, data);
        // Copies and thumbnails are kept in the app's external cache dir.
        dirname = context.getExternalCacheDir();
    }

    @Override
    protected View createView(ProcedureRunnerActivity activity) {

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View layout = layoutInflater.inflate(R.layout.question_video, null);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        captionEntry = (EditText) layout.findViewById(R.id.question_video_caption);
        deleteButton = (Button) layout.findViewById(R.id.question_video_delete);
        recordButton = (Button) layout.findViewById(R.id.question_video_record);
        videoPreview = (ImageView) layout.findViewById(R.id.question_video_preview);

        captionEntry.addTextChangedListener(this);
        recordButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        videoPreview.setOnClickListener(this);

        return encapsulateQuestion(layout);
    }

    @Override
    public void updateView() {
        captionEntry.setText(caption);
        // Caption and preview become INVISIBLE and keep their space, while the buttons use GONE,
        // so only one of record or delete takes up room.
        captionEntry.setVisibility(video != null ? View.VISIBLE : View.INVISIBLE);
        videoPreview.setVisibility(video != null ? View.VISIBLE : View.INVISIBLE);
        recordButton.setVisibility(video == null ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(video != null ? View.VISIBLE : View.GONE);
        // The default icon is set first and replaced only if the thumbnail decodes, so a missing
        // JPEG leaves the icon showing.
        videoPreview.setImageResource(R.drawable.icon);

        if (video != null) {
            // The thumbnail name is the video name plus ".jpg", for example Video_5.mp4.jpg,
            // matching what createVideoCopy writes.
            Bitmap bitmap = BitmapFactory.decodeFile(new File(dirname, video + ".jpg").toString());
            if (bitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(bitmap);
                videoPreview.setImageDrawable(drawable);
            }
        }
    }

    @Override
    public JSONObject contentsToJSON() throws JSONException {
        // Returns null when there is no video, so a caption on its own is not saved.
        JSONObject object = null;
        if (!TextUtils.isEmpty(video)) {
            object = new JSONObject();
            object.put("id", id);
            object.put("video", video);
            if (!TextUtils.isEmpty(caption)) {
                object.put("caption", caption);
            }
        }
        return object;
    }

    @Override
    public void contentsFromJSON(JSONObject object) throws JSONException {
        // A missing key gives an empty name, which names no file, so the file check below also
        // clears video.
        video = object.optString("video");
        caption = object.optString("caption");
        // validate
        if (!new File(dirname, video).isFile()) {
            // The video file is missing, invalidate this
            video = null;
        }
        super.contentsFromJSON(object);
    }

    /**
     * Removes the video and updates UI. This is called
     * after user confirms removing the video.
     */
    private void deleteVideo() {
        if (video != null) {
            // Removes both the video and its thumbnail; the results of the deletes are not
            // checked.
            new File(dirname, video).delete();
            new File(dirname, video + ".jpg").delete();
            video = null;
            caption = null;
            updateView();
        }
    }

    /**
     * Starts video recording.
     *
     * @param activity the current activity.
     */
    private void recordVideo(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra("questionId", id);

        // The limit is in seconds, so recording stops at one minute.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
        activity.startActivityForResult(intent, RECORD_VIDEO);
    }

    /**
     * Previews video.
     *
     * @param activity the current activity.
     */
    private void previewVideo(Context activity) {
        Uri uri = Uri.fromFile(new File(dirname, video));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/mp4");
        activity.startActivity(intent);
    }

    private void discardVideoPrompt(Activity activity) {
        // Both buttons call onClick(DialogInterface, int), which deletes only for the positive
        // button.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.video_element_discard_confirm)
                .setPositiveButton(R.string.discard_image, this)
                .setNeutralButton(R.string.cancel, this)
                .show();
    }

    @Override
    public void onClick(View view) {
        // The view's context is cast to Activity, because recording and the dialog both need one.
        switch (view.getId()) {
            case R.id.question_video_record:
                recordVideo((Activity) view.getContext());
                break;
            case R.id.question_video_delete:
                discardVideoPrompt((Activity) view.getContext());
                break;
            case R.id.question_video_preview:
                previewVideo(view.getContext());
                break;
        }
    }

    private void createVideoCopy(Activity activity, Uri uri)
            throws IOException {
        try {
            // The name depends only on the element id, so a new recording for id 12 overwrites
            // Video_12.mp4.
            String fileName = "Video_" + id + ".mp4";
            InputStream is = activity.getContentResolver().openInputStream(uri);
            OutputStream os = new FileOutputStream(new File(dirname, fileName));
            IOUtil.copyAll(is, os);

            // The last path segment of the URI is the media id when it is a number; a URI that
            // ends otherwise gives no thumbnail.
            String mediaId = uri.getLastPathSegment();
            Bitmap bmThumbnail = TextUtils.isEmpty(mediaId) || !TextUtils.isDigitsOnly(mediaId) ? null
                    : MediaStore.Video.Thumbnails.getThumbnail(
                    activity.getContentResolver(),
                    Integer.parseInt(mediaId),
                    MediaStore.Video.Thumbnails.MINI_KIND,
                    null);
            if (bmThumbnail != null) {
                File imgFile = new File(dirname, fileName + ".jpg");
                FileOutputStream fos = new FileOutputStream(imgFile);
                Display display = activity.getWindowManager().getDefaultDisplay();
                // The thumbnail side is the smaller of the display width and a third of its
                // height, with a floor of 64. A 1080x1920 display gives min(1080, 640) = 640, and
                // a 480x150 display gives 50, which is raised to 64.
                int size = Math.min(display.getWidth(), display.getHeight() / 3);
                size = Math.max(size, 64);
                Bitmap bitmap = BitmapUtil.extractThumbnail(bmThumbnail, size, size);
                // The thumbnail is saved as JPEG at quality 50, then the bitmap is recycled to
                // free its pixel memory.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                fos.close();
                bitmap.recycle();
            }
            // video is set only after the copy has finished; if copying throws, video keeps its
            // previous value.
            this.video = fileName;
        } finally {
            // The finally block deletes the recorder's own file from its provider whether or not
            // the copy succeeded.
            activity.getContentResolver().delete(uri, null, null);
        }
    }

    @Override
    public boolean onActivityResult(Activity activity,
                                    int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RECORD_VIDEO:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Uri videoUri = data.getData();
                        createVideoCopy(activity, videoUri);
                    } catch (IOException e) {
                        // An IOException is shown as a popup, and the view is then refreshed.
                        ContextUtil.popupMessage(activity, null, e.getLocalizedMessage());
                    }
                }
                // The view is refreshed even when recording was cancelled.
                updateView();
                return true;
            default:
                // Returning false for other request codes leaves them for other listeners.
                return false;
        }
    }

    @Override
    public void afterTextChanged(Editable edit) {
        // The caption follows the field on every change, including the text that updateView sets.
        caption = captionEntry.getText().toString();
    }

    @Override
    public BundledResource[] getBundledResources() {
        // Returns null when there is no video, so nothing is bundled.
        if (video != null) {
            Uri uri = Uri.fromFile(new File(dirname, video));
            return new BundledResource[]{
                    new BundledResource(uri, video)};
        } else {
            return null;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            deleteVideo();
        }
        // Any exception thrown while dismissing the dialog is caught and ignored.
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        /* no implementation */
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        /* no implementation */
    }
}
