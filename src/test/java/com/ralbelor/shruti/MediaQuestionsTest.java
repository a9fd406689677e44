/*
 * Robolectric tests of the procedure runner's media questions: camera and library pictures,
 * signatures, videos, attached files, links and PDF downloads, the hearing-test link and the body
 * part picker. Each test walks a ProcedureRunnerActivity to one question with runnerAt and then
 * plays the outside app. It takes the next activity started for result and hands a result back
 * with receiveResult under the same request intent, then idles the main looper so posted work
 * runs. Outcomes are checked in the image table (imageIds), in files under the app's directories
 * and in the case RunnerSupport.upload sends to the stub server. MediaStand and RowlessStand stand
 * in for the media store under a registered authority, and install() fakes outside apps that can
 * handle an intent.
 */
package com.ralbelor.shruti;

import static com.ralbelor.shruti.TestSupport.PASSWORD;
import static com.ralbelor.shruti.TestSupport.USER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbelor.shruti.activity.BodyPartPicker;
import com.ralbelor.shruti.activity.HomeActivity;
import com.ralbelor.shruti.activity.ImageAnnotation;
import com.ralbelor.shruti.activity.PictureReviewActivity;
import com.ralbelor.shruti.activity.ProcedureRunnerActivity;
import com.ralbelor.shruti.activity.SignatureActivity;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.view.TouchImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaStore;

import stubserver.CustomerServer;

/** Issue 6: the media questions; the outside apps' results are handed to the runner as they would arrive. */
@RunWith(RobolectricTestRunner.class)
public class MediaQuestionsTest {
    /**
     * A second account, used to open the "Hearing Screening" questionnaire.
     */
    private static final String DOCTOR = "doctor002";
    private static final String DOCTOR_PASSWORD = "ravi-pass-2";

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureFromCameraOrLibraryIsReviewedAnnotatedListedAndUploaded() throws Exception {
        MediaStand media = Robolectric.setupContentProvider(MediaStand.class, "media");
        ProcedureRunnerActivity pra = runnerAt(USER, PASSWORD, "Patient Intake", 10);
        // The camera button first asks where the picture comes from; item 0 is Camera, item 1
        // Library.
        RunnerSupport.click(pra, R.id.procedure_runner_camera);
        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[] {"Camera", "Library"}, choice.getItems());
        choice.clickOnItem(0);
        IntentForResult camera = shadowOf(pra).getNextStartedActivityForResult();
        // 2002 is the camera request code; the library uses 2001 and the picture review 2003.
        assertEquals(2002, camera.requestCode);
        // The camera writes where the runner asked (the platform hands the file on as a media URI).
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI was produced by MediaStand.call, so its mapped file shows which path the
        // runner requested.
        assertEquals(new File(pra.getExternalCacheDir(), "camera.jpg"), media.files.get(output));
        // Writes a 400x300 JPEG where the camera would, before the result arrives; the camera
        // result carries no data intent.
        jpeg(media.files.get(output), 400, 300);
        shadowOf(pra).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();

        PictureReviewActivity review = RunnerSupport.started(pra, PictureReviewActivity.class);
        TouchImageView image = review.findViewById(R.id.image);
        View box = review.findViewById(R.id.view_bound);
        assertEquals(400, image.getDrawable().getIntrinsicWidth());
        // The crop box is clamped to the smaller of the drawn image size and the view size on each
        // axis.
        assertEquals(Math.min(image.actW, image.getWidth()), box.getWidth());
        assertEquals(Math.min(image.actH, image.getHeight()), box.getHeight());
        RunnerSupport.click(review, R.id.ok);
        Intent cropped = shadowOf(review).getResultIntent();
        // EXTRA_ID carries the question id back so the runner can attach the crop to question 10.
        assertEquals(10, cropped.getIntExtra("EXTRA_ID", -1));
        BufferedImage crop = ImageIO.read(new File(((Uri) cropped.getParcelableExtra("EXTRA_BITMAP")).getPath()));
        // The saved crop must have exactly the box's pixel size.
        assertEquals(box.getWidth() + "x" + box.getHeight(), crop.getWidth() + "x" + crop.getHeight());
        ImageAnnotation annotation = attach(pra, review);

        annotation.findViewById(R.id.ImageAnnotation_body_part).performClick();
        AlertDialog locations = ShadowAlertDialog.getLatestAlertDialog();
        // The location list starts with the "No location specified" entry, followed by the preset
        // parts.
        assertArrayEquals(new CharSequence[] {"No location specified", "Left ear", "Right ear", "Face"},
                shadowOf(locations).getItems());
        // Checks Left ear (index 1), then the neutral button opens the dialog for adding a part.
        shadowOf(locations).clickOnItem(1);
        press(locations, AlertDialog.BUTTON_NEUTRAL);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.new_part)).setText("Chin");
        // Confirming the new part reopens the list with "Chin" appended at index 4, after the
        // three presets.
        press(add, AlertDialog.BUTTON_POSITIVE);
        locations = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Chin", shadowOf(locations).getItems()[4]);
        shadowOf(locations).clickOnItem(4);
        // Both checked items are saved, which later shows as "Left ear, Chin".
        press(locations, AlertDialog.BUTTON_POSITIVE);
        ((EditText) annotation.findViewById(R.id.ImageAnnotation_caption)).setText("Behind the ear");
        RunnerSupport.click(annotation, R.id.ImageAnnotation_done);
        assertTrue(annotation.isFinishing());
        // Only one image row exists at this point, so index 0 is the annotated camera picture.
        long kept = imageIds().get(0);

        // From the library: the gallery answers with a media URI whose DATA column names the file.
        review = fromLibrary(pra, media);
        RunnerSupport.click(review, R.id.ok);
        annotation = attach(pra, review);
        // The library picture is a second row from the moment it is attached, before any discard.
        assertEquals(2, imageIds().size());
        RunnerSupport.click(annotation, R.id.ImageAnnotation_discard);
        // The discard needs confirmation; after it only the kept row is left.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(annotation.isFinishing());
        assertEquals(Arrays.asList(kept), imageIds());

        // The page's image list shows only the kept picture.
        ListView list = RunnerSupport.find(RunnerSupport.current(pra), ListView.class, null);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The row's description and location are joined here so both can be checked in one
        // assertion.
        assertEquals("Behind the ear / Left ear, Chin", ((TextView) row.findViewById(R.id.image_question_row_description)).getText()
                + " / " + ((TextView) row.findViewById(R.id.image_question_row_location)).getText());

        // Attached pictures are stored as files named case_images/image_<row id>.
        byte[] stored = Files.readAllBytes(new File(pra.getFilesDir(), "case_images/image_" + kept).toPath());
        CustomerServer.Case sent = RunnerSupport.upload(pra, PASSWORD);
        // The upload entry is named "<questionId>_<imageId>.jpg" and must hold the stored bytes
        // unchanged.
        assertArrayEquals(stored, sent.entries.get("10_" + kept + ".jpg"));
        JSONObject picture = RunnerSupport.question(new JSONObject(sent.answers()), 10).getJSONArray("images").getJSONObject(0);
        assertEquals("10_" + kept + ".jpg", picture.getString("filename"));
        // The answers JSON repeats the entry's file name and the same caption and locations.
        assertEquals("Behind the ear / Left ear, Chin", picture.getString("description") + " / " + picture.getString("location"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureFromAProviderThatListsNoRowForItIsCopiedForReview() throws Exception {
        // RowlessStand's query returns no DATA row, yet fromLibrary still expects a 200-pixel-wide
        // review, so the picture can only come from the provider's stream.
        fromLibrary(runnerAt(USER, PASSWORD, "Patient Intake", 10), Robolectric.setupContentProvider(RowlessStand.class, "media"));
    }

    /** Picks a 200x200 picture in the library, as this media provider hands it on, and opens the review the runner starts. */
    private static PictureReviewActivity fromLibrary(ProcedureRunnerActivity pra, MediaStand media) throws Exception {
        RunnerSupport.click(pra, R.id.procedure_runner_camera);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult library = shadowOf(pra).getNextStartedActivityForResult();
        assertEquals("image/* 2001", library.intent.getType() + " " + library.requestCode);
        File gallery = new File(pra.getCacheDir(), "gallery.jpg");
        jpeg(gallery, 200, 200);
        shadowOf(pra).receiveResult(library.intent, Activity.RESULT_OK, new Intent().setData(media.add("images", gallery)));
        idle();
        PictureReviewActivity review = RunnerSupport.started(pra, PictureReviewActivity.class);
        // The review shows the 200x200 picture, not the earlier 400x300 camera file.
        assertEquals(200, ((ImageView) review.findViewById(R.id.image)).getDrawable().getIntrinsicWidth());
        return review;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signatureIsDrawnStoredShownAndUploaded() throws Exception {
        ProcedureRunnerActivity pra = runnerAt(USER, PASSWORD, "Patient Intake", 11);
        View page = RunnerSupport.current(pra);
        RunnerSupport.find(page, Button.class, "Sign").performClick();
        // The request intent is kept so the signature's result can be delivered under the same
        // request.
        SignatureActivity signing = RunnerSupport.started(pra, SignatureActivity.class);
        IntentForResult request = shadowOf(pra).getNextStartedActivityForResult();
        View drawing = signing.findViewById(R.id.signature_drawing_view);
        // The stroke runs horizontally across the vertical middle, from 20 pixels in from the left
        // edge to 20 from the right.
        int w = drawing.getWidth();
        int y = drawing.getHeight() / 2;
        touch(drawing, MotionEvent.ACTION_DOWN, 20, y);
        touch(drawing, MotionEvent.ACTION_MOVE, w / 2, y);
        touch(drawing, MotionEvent.ACTION_UP, w - 20, y);
        RunnerSupport.click(signing, R.id.signature_done);
        File png = new File(((Uri) shadowOf(signing).getResultIntent().getParcelableExtra("signature_bitmap")).getPath());
        BufferedImage drawn = ImageIO.read(png);
        // The alpha is masked off: the pixel under the stroke must be black, and one near the top
        // edge white.
        assertEquals(0x000000, drawn.getRGB(w / 2, y) & 0xFFFFFF);
        assertEquals(0xFFFFFF, drawn.getRGB(w / 2, 5) & 0xFFFFFF);
        // Forwards the signature's own result code and intent, as the platform would.
        shadowOf(pra).receiveResult(request.intent, shadowOf(signing).getResultCode(), shadowOf(signing).getResultIntent());
        idle();

        long id = imageIds().get(0);
        byte[] stored = Files.readAllBytes(new File(pra.getFilesDir(), "case_images/image_" + id).toPath());
        // The runner stores the PNG byte for byte instead of re-encoding it.
        assertArrayEquals(Files.readAllBytes(png.toPath()), stored);
        ImageView thumbnail = RunnerSupport.find(page, ImageView.class, null);
        // Decoded at half size: the first power of two that brings it under 256 pixels.
        assertEquals(w / 2, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

        RunnerSupport.find(page, Button.class, "Sign").performClick();
        // A second signing that is cancelled yields no result intent and must leave the first
        // image untouched.
        signing = RunnerSupport.started(pra, SignatureActivity.class);
        RunnerSupport.click(signing, R.id.signature_cancel);
        assertNull(shadowOf(signing).getResultIntent());
        shadowOf(pra).receiveResult(request.intent, shadowOf(signing).getResultCode(), null);
        idle();
        assertEquals(Arrays.asList(id), imageIds());

        CustomerServer.Case sent = RunnerSupport.upload(pra, PASSWORD);
        // A signature is uploaded as "<questionId>_<imageId>.png", and the answer's "signature"
        // field names it.
        assertArrayEquals(stored, sent.entries.get("11_" + id + ".png"));
        assertEquals("11_" + id + ".png", RunnerSupport.question(new JSONObject(sent.answers()), 11).getString("signature"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void videoIsCopiedWithThumbnailPreviewedDeletedAndUploadedWithCaption() throws Exception {
        ProcedureRunnerActivity pra = runnerAt(DOCTOR, DOCTOR_PASSWORD, "Hearing Screening", 5);
        View page = RunnerSupport.current(pra);
        ContentResolver media = pra.getContentResolver();
        byte[] recording = "recorded video bytes".getBytes("UTF-8");
        // The recorder's file and its thumbnail in the media store.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
        File video = new File(pra.getExternalCacheDir(), "Video_5.mp4");
        File thumbnail = new File(video.getPath() + ".jpg");
        // Two takes: the first is previewed and deleted, the second is kept for the upload.
        for (int take = 0; take < 2; take++) {
            RunnerSupport.click(pra, R.id.question_video_record);
            IntentForResult recorder = shadowOf(pra).getNextStartedActivityForResult();
            assertEquals("android.media.action.VIDEO_CAPTURE", recorder.intent.getAction());
            // A fresh row in the shadow media store stands in for the recorder's output; the
            // recording is written through the resolver at that URI.
            Uri source = media.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            try (OutputStream out = media.openOutputStream(source)) {
                out.write(recording);
            }
            shadowOf(pra).receiveResult(recorder.intent, Activity.RESULT_OK, new Intent().setData(source));
            idle();
            // The runner copies the bytes to Video_<questionId>.mp4 in the external cache and
            // writes a thumbnail beside it with ".jpg" appended.
            assertArrayEquals(recording, Files.readAllBytes(video.toPath()));
            assertTrue(thumbnail.isFile());
            // The source row is gone afterwards: the runner removes the recorder's copy once it
            // has taken the bytes.
            try (Cursor gone = media.query(source, null, null, null, null)) {
                assertEquals(0, gone.getCount());
            }
            // The record button is hidden while a video is held.
            assertEquals(View.GONE, page.findViewById(R.id.question_video_record).getVisibility());
            if (take == 0) {
                RunnerSupport.click(pra, R.id.question_video_preview);
                Intent player = shadowOf(pra).getNextStartedActivity();
                // Preview opens ACTION_VIEW on the file URI with type video/mp4.
                assertEquals(Intent.ACTION_VIEW + " " + Uri.fromFile(video) + " video/mp4",
                        player.getAction() + " " + player.getData() + " " + player.getType());
                RunnerSupport.click(pra, R.id.question_video_delete);
                press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
                // Deleting removes both the video and its thumbnail and brings the record button
                // back.
                assertFalse(video.exists() || thumbnail.exists());
                assertEquals(View.VISIBLE, page.findViewById(R.id.question_video_record).getVisibility());
                // The next thumbnail is immutable, as the media store decodes it, and as wide as the side it is fitted to.
                Display display = pra.getWindowManager().getDefaultDisplay();
                // For example, a 320x480 display gives min(320, 160) = 160; the 64 floor only
                // matters on very small displays.
                int side = Math.max(Math.min(display.getWidth(), display.getHeight() / 3), 64);
                ShadowMediaStore.setStubBitmapForThumbnails(
                        Bitmap.createBitmap(side, side / 2, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false));
            }
        }
        ((EditText) page.findViewById(R.id.question_video_caption)).setText("Turns to the bell");

        CustomerServer.Case sent = RunnerSupport.upload(pra, DOCTOR_PASSWORD);
        // A video entry has no question prefix; it keeps the Video_5.mp4 name.
        assertArrayEquals(recording, sent.entries.get("Video_5.mp4"));
        JSONObject answer = RunnerSupport.question(new JSONObject(sent.answers()), 5);
        assertEquals("Video_5.mp4", answer.getString("video"));
        assertEquals("Turns to the bell", answer.getString("caption"));
    }

    @Test
    public void videoFromARecorderWhoseUriEndsInAFileNameIsKept() throws Exception {
        // A provider under the recorder's own authority, so the returned URI is not a media store
        // URI.
        MediaStand recorderFiles = Robolectric.setupContentProvider(MediaStand.class, "org.example.recorder.files");
        ProcedureRunnerActivity pra = runnerAt(DOCTOR, DOCTOR_PASSWORD, "Hearing Screening", 5);
        RunnerSupport.click(pra, R.id.question_video_record);
        IntentForResult recorder = shadowOf(pra).getNextStartedActivityForResult();
        File recorded = new File(pra.getCacheDir(), "VID_0001.mp4");
        Files.write(recorded.toPath(), "recorded video bytes".getBytes("UTF-8"));
        // The last path segment is a file name; mapping it to the written file lets openFile serve
        // the bytes.
        Uri source = Uri.parse("content://org.example.recorder.files/videos/VID_0001.mp4");
        recorderFiles.files.put(source, recorded);
        shadowOf(pra).receiveResult(recorder.intent, Activity.RESULT_OK, new Intent().setData(source));
        idle();
        assertArrayEquals(Files.readAllBytes(recorded.toPath()),
                Files.readAllBytes(new File(pra.getExternalCacheDir(), "Video_5.mp4").toPath()));
        // A visible delete button shows the video was kept.
        assertEquals(View.VISIBLE, RunnerSupport.current(pra).findViewById(R.id.question_video_delete).getVisibility());
    }

    @Test
    public void attachedFileIsPickedShownDiscardedAndUploaded() throws Exception {
        ProcedureRunnerActivity pra = runnerAt(DOCTOR, DOCTOR_PASSWORD, "Hearing Screening", 6);
        View page = RunnerSupport.current(pra);
        RunnerSupport.click(pra, R.id.question_attached_file_attach);
        // With no app for PICK_FILE installed, the runner shows its default prompt instead.
        assertEquals(pra.getString(R.string.auto_intent_default_prompt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Intent pick = new Intent("org.openintents.action.PICK_FILE");
        // Whatever was started at this point is not the file picker.
        assertNotEquals(pick.getAction(), shadowOf(pra).getNextStartedActivityForResult().intent.getAction());

        // Once a handler is registered, the attach button starts the picker directly.
        install(pick);
        File report = new File(pra.getCacheDir(), "audiogram-report.txt");
        Files.write(report.toPath(), "left 20 dB, right 45 dB".getBytes("UTF-8"));
        TextView name = page.findViewById(R.id.question_attached_file_filename);
        // The first round is discarded, which resets the label to the no-filename text; the second
        // is kept.
        for (int round = 0; round < 2; round++) {
            RunnerSupport.click(pra, R.id.question_attached_file_attach);
            IntentForResult picker = shadowOf(pra).getNextStartedActivityForResult();
            assertEquals(pick.getAction(), picker.intent.getAction());
            shadowOf(pra).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(report)));
            idle();
            assertEquals("audiogram-report.txt", name.getText().toString());
            if (round == 0) {
                RunnerSupport.click(pra, R.id.question_attached_file_discard);
                assertEquals(pra.getString(R.string.question_attached_file_no_filename), name.getText().toString());
            }
        }

        CustomerServer.Case sent = RunnerSupport.upload(pra, DOCTOR_PASSWORD);
        // An attached file is uploaded as "<questionId>_<original name>" with its bytes unchanged.
        assertArrayEquals(Files.readAllBytes(report.toPath()), sent.entries.get("6_audiogram-report.txt"));
        assertEquals("6_audiogram-report.txt", RunnerSupport.question(new JSONObject(sent.answers()), 6).getString("filename"));
    }

    @Test
    public void linkOpensOnlineAndPdfDownloadsWithCredentialsThenOpensCachedFile() throws Exception {
        ProcedureRunnerActivity pra = runnerAt(DOCTOR, DOCTOR_PASSWORD, "Hearing Screening", 2);
        Button open = RunnerSupport.find(RunnerSupport.current(pra), Button.class, "Open link");
        // Offline, the link is refused with the must-be-online message and nothing is opened.
        TestSupport.setNetwork(false);
        open.performClick();
        assertEquals(pra.getString(R.string.link_question_must_be_online),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        TestSupport.setNetwork(true);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.org/hearing-loss"));
        install(browser);
        open.performClick();
        // With a browser installed and the network on, the link's URI is started for result.
        assertEquals(browser.getData(), shadowOf(pra).getNextStartedActivityForResult().intent.getData());

        // The next page holds the PDF download question.
        RunnerSupport.next(pra);
        Button download = RunnerSupport.find(RunnerSupport.current(pra), Button.class, "Download");
        final List<String> shown = new ArrayList<>();
        // Records every label the Download button shows; the download finishes off the click, so
        // waitFor polls until "Open file" appears.
        download.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        download.performClick();
        TestSupport.waitFor(() -> shown.contains("Open file"));
        // The first label change is "Downloading…" and the last is "Open file".
        assertEquals("Downloading…", shown.get(0));
        assertEquals("Open file", shown.get(shown.size() - 1));
        // The stub server sees a POST for the file with the username sent as "email" along with
        // the password.
        assertEquals("POST /files/screening-guide.pdf {email=doctor002, password=ravi-pass-2}",
                TestSupport.server().getLastFileRequest());
        // The PDF is cached under "Link Question Cache" in the external cache and must match the
        // stub server's file byte for byte.
        File cached = new File(pra.getExternalCacheDir(), "Link Question Cache/102_3.pdf");
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/screening-guide.pdf").toPath()),
                Files.readAllBytes(cached.toPath()));

        TestSupport.setNetwork(false);
        install(new Intent(Intent.ACTION_VIEW, Uri.fromFile(cached)));
        // Offline, a second click opens the cached file by its file URI without downloading again.
        download.performClick();
        assertEquals(Uri.fromFile(cached), shadowOf(pra).getNextStartedActivityForResult().intent.getData());
        // Restores the network for the tests that follow.
        TestSupport.setNetwork(true);
    }

    @Test
    public void hearingTestLinkStartsTheAppWithAudiogramsAndShowsItsResult() throws Exception {
        ProcedureRunnerActivity pra = runnerAt(DOCTOR, DOCTOR_PASSWORD, "Hearing Screening", 1);
        WebView page = RunnerSupport.find(RunnerSupport.current(pra), WebView.class, null);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "ralbelor://hearingtest?audiogram=true"));
        IntentForResult test = shadowOf(pra).getNextStartedActivityForResult();
        assertEquals(new ComponentName("com.soundworldsolutions.wiredhearingtest",
                "com.soundworldsolutions.wiredhearingtest.activities.MainActivity"), test.intent.getComponent());
        // The left audiogram is sent to the app as a short array extra.
        assertArrayEquals(new short[] {4, 3, 15, 25, 12, 12},
                test.intent.getShortArrayExtra(Constants.MedtronicAppCommunication.LEFT_AUDIOGRAPH));

        // The app's answer: a right audiogram and a recommendation containing angle brackets.
        Intent result = new Intent()
                .putExtra(Constants.MedtronicAppCommunication.RIGHT_AUDIOGRAPH, new short[] {40, 45, 50})
                .putExtra(Constants.MedtronicAppCommunication.RECOMMENDATION, "Refer <urgent>");
        shadowOf(pra).receiveResult(test.intent, Activity.RESULT_OK, result);
        idle();
        String shown = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains("Start the hearing test"));
        assertTrue(shown, shown.contains("RightAudiograph: [40, 45, 50]<br>"));
        // The page is reloaded with its original text plus one line per result; "<" and ">" are
        // escaped as HTML entities.
        assertTrue(shown, shown.contains("Recommendation: Refer &lt;urgent&gt;<br>"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w400dp-h1000dp") // the image fills the width at twice its size
    public void bodyPartPickerTapFlipClearAndDone() {
        BodyPartPicker picker = Robolectric.buildActivity(BodyPartPicker.class).setup().get();
        ImageView body = picker.findViewById(R.id.BodyPartPicker_image);
        // A tap at the centre of the front image.
        touch(body, MotionEvent.ACTION_DOWN, body.getWidth() / 2f, body.getHeight() / 2f);
        RunnerSupport.click(picker, R.id.BodyPartPicker_flip);
        Bitmap back = BitmapFactory.decodeResource(picker.getResources(), R.drawable.body_back);
        // After the flip the view must show body_back, pixel for pixel.
        assertTrue(((BitmapDrawable) body.getDrawable()).getBitmap().sameAs(back));
        RunnerSupport.click(picker, R.id.BodyPartPicker_done);
        Intent done = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The point is returned normalised to the image, so the centre is 0.5 on both axes; -2
        // marks a missing extra.
        assertEquals(0.5f, done.getFloatExtra("x", -2), 0.01f);
        assertEquals(0.5f, done.getFloatExtra("y", -2), 0.01f);
        // A tap on no named part returns an empty name.
        assertEquals("", done.getStringExtra("name"));

        // The next picker still draws its front image (the flip above must not have recycled it).
        picker = Robolectric.buildActivity(BodyPartPicker.class).setup().get();
        View screen = picker.getWindow().getDecorView();
        // Draws the whole screen in native graphics mode; a recycled front bitmap would fail to
        // draw here.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        body = picker.findViewById(R.id.BodyPartPicker_image);
        touch(body, MotionEvent.ACTION_DOWN, body.getWidth() / 2f, body.getHeight() / 4f);
        // Clear discards the tap, so done returns -1 for both coordinates.
        RunnerSupport.click(picker, R.id.BodyPartPicker_clear);
        RunnerSupport.click(picker, R.id.BodyPartPicker_done);
        assertEquals(-1f, shadowOf(picker).getResultIntent().getFloatExtra("x", -2), 0f);
        assertEquals(-1f, shadowOf(picker).getResultIntent().getFloatExtra("y", -2), 0f);

        // a touch on the image's bottom edge, below its last row of pixels
        float[] edge = {0, body.getDrawable().getIntrinsicHeight()};
        body.getImageMatrix().mapPoints(edge);
        touch(body, MotionEvent.ACTION_DOWN, body.getWidth() / 2f, edge[1]);
        RunnerSupport.click(picker, R.id.BodyPartPicker_done);
        // A touch at that edge is outside the image's rows, so y comes back as -1.
        assertEquals(-1f, shadowOf(picker).getResultIntent().getFloatExtra("y", -2), 0f);
    }

    // ---- helpers ----

    private static void idle() {
        // Runs every message queued on the main looper, such as posted results and dialog
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Dialog buttons answer through a posted message. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        // A single event with down and event time 0 and no meta state; callers send down, move and
        // up separately.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** An outside app that handles this intent (a picker, browser or viewer). */
    private static void install(Intent intent) {
        // A made-up handler, so the package manager resolves the intent and the runner starts it
        // instead of prompting.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.viewer";
        info.activityInfo.name = "org.example.viewer.Main";
        shadowOf(TestSupport.app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** The runner of this questionnaire (passcode 1234 when it asks for one), walked from the entry page to this question. */
    static ProcedureRunnerActivity runnerAt(String user, String password, String title, int questionId) throws Exception {
        // Logs in, opens Home and taps the questionnaire by title.
        HomeActivity home = RunnerSupport.home(TestSupport.loggedIn(user, password));
        RunnerSupport.tap(home, title);
        AlertDialog passcode = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may be absent, closed or unrelated, so the passcode is typed only when
        // a showing dialog has the passcode field.
        if (passcode != null && passcode.isShowing() && passcode.findViewById(R.id.passcode_field) != null) {
            ((EditText) passcode.findViewById(R.id.passcode_field)).setText("1234");
            passcode.findViewById(R.id.passcode_ok).performClick();
            idle();
        }
        ProcedureRunnerActivity pra = RunnerSupport.started(home, ProcedureRunnerActivity.class);
        // Starts the run with the identifier "MQ-" followed by the question id.
        RunnerSupport.begin(pra, "MQ-" + questionId);
        if (title.equals("Patient Intake")) {
            // Patient Intake needs a name typed at question 2 before it can go further.
            RunnerSupport.walkTo(pra, 2);
            RunnerSupport.type(pra, "Asha Patel");
        }
        RunnerSupport.walkTo(pra, questionId);
        return pra;
    }

    /** A real JPEG, as a camera or gallery app writes it. */
    private static void jpeg(File file, int width, int height) throws Exception {
        // ImageIO.write returns false when no writer handles the format, which this assertion
        // catches.
        assertTrue(ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file));
    }

    /**
     * Reads the _id of every row in the image table; each row is one attached picture or
     * signature.
     */
    private static List<Long> imageIds() {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = TestSupport.app().getContentResolver().query(ClickDBHelper.ImageSQLFormat.CONTENT_URI,
                new String[] {"_id"}, null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    /** Hands PictureReviewActivity's result to the runner, waits for AttachImageTask and opens the ImageAnnotation it starts. */
    private static ImageAnnotation attach(ProcedureRunnerActivity pra, PictureReviewActivity review) throws Exception {
        // The review must have finished with its result before that result is handed on.
        assertTrue(review.isFinishing());
        IntentForResult request = shadowOf(pra).getNextStartedActivityForResult();
        // The review was started with request code 2003; the result goes back under the same
        // request.
        assertEquals(2003, request.requestCode);
        shadowOf(pra).receiveResult(request.intent, shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());
        // AttachImageTask runs off the main thread, so this polls until the runner has started an
        // ACTION_EDIT activity.
        TestSupport.waitFor(() -> shadowOf(pra).peekNextStartedActivity() != null
                && Intent.ACTION_EDIT.equals(shadowOf(pra).peekNextStartedActivity().getAction()));
        return RunnerSupport.started(pra, ImageAnnotation.class);
    }

    /** The platform's media store, as far as the camera, gallery and video recorder results need it. */
    public static class MediaStand extends ContentProvider {
        /**
         * Maps each handed-out URI to its file; query and openFile look files up here.
         */
        final Map<Uri, File> files = new HashMap<>();

        Uri add(String kind, File file) {
            Uri uri = Uri.parse("content://media/external/" + kind + "/media/" + (files.size() + 1));
            files.put(uri, file);
            return uri;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /** MediaStore.scanFile: the file URI handed to the camera becomes a media URI. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Ignores the method name and treats arg as the file path, answering with a new image
            // URI under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, add("images", new File(arg)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            // One row whose DATA column is the mapped file's path; an unmapped URI throws a
            // NullPointerException.
            c.addRow(new Object[] {files.get(uri).getPath()});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the mapped file in the requested mode, so the runner can read the picture's
            // bytes.
            return ParcelFileDescriptor.open(files.get(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Every write operation is a no-op: delete and update report 0 rows and insert returns
            // null.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A provider (e.g. a cloud album's) that hands on a picture's bytes but has no row with its path. */
    public static class RowlessStand extends MediaStand {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // An empty cursor that still has the DATA column, so a reader finds the column but no
            // row.
            return new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
        }
    }

    @Test
    public void imageFileStaysWhenADeleteMatchesNoRow() throws Exception {
        // Inserts an image row for question 10 and passes its URI, together with "tags", to the
        // shared file-survives-delete check.
        ContentValues values = new ContentValues();
        values.put("question", 10);
        TestSupport.assertFileOutlivesADeleteOfNoRow(
                TestSupport.app().getContentResolver().insert(ClickDBHelper.ImageSQLFormat.CONTENT_URI, values), "tags");
    }
}
