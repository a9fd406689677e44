package com.ralbelor.shruti;

import static com.ralbelor.shruti.TestSupport.PASSWORD;
import static com.ralbelor.shruti.TestSupport.USER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbelor.shruti.activity.HomeActivity;
import com.ralbelor.shruti.activity.ImageAnnotation;
import com.ralbelor.shruti.activity.PictureReviewActivity;
import com.ralbelor.shruti.activity.ProcedureRunnerActivity;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.upload.UploadService;
import com.ralbelor.shruti.view.MultiSelectSpinner;
import com.ralbelor.shruti.view.TouchImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.CustomerServer;

/** Issue 6: the media questions, with the outside apps' results handed to the runner as they would arrive. */
@RunWith(RobolectricTestRunner.class)
public class MediaQuestionsTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureFromCameraOrLibraryIsReviewedAnnotatedListedAndUploaded() throws Exception {
        MediaStand media = Robolectric.setupContentProvider(MediaStand.class, "media");
        ProcedureRunnerActivity pra = runnerAt(USER, PASSWORD, "Patient Intake", 10);
        RunnerSupport.click(pra, R.id.procedure_runner_camera);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"Camera", "Library"}, shadowOf(choice).getItems());
        shadowOf(choice).clickOnItem(0);
        IntentForResult camera = shadowOf(pra).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(2002, camera.requestCode);
        // The camera writes the photo where the runner asked (the platform hands it on as a media URI).
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(new File(pra.getExternalCacheDir(), "camera.jpg"), media.files.get(output));
        try (OutputStream out = pra.getContentResolver().openOutputStream(output)) {
            jpeg(out, 400, 300);
        }
        shadowOf(pra).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();

        PictureReviewActivity review = RunnerSupport.started(pra, PictureReviewActivity.class);
        TouchImageView image = review.findViewById(R.id.image);
        View box = review.findViewById(R.id.view_bound);
        assertEquals(400, image.getDrawable().getIntrinsicWidth());
        assertTrue(image.actW > 0 && box.getWidth() == Math.min(image.actW, image.getWidth()));
        assertEquals(Math.min(image.actH, image.getHeight()), box.getHeight());
        RunnerSupport.click(review, R.id.ok);
        Intent cropped = shadowOf(review).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
        assertEquals(10, cropped.getIntExtra("EXTRA_ID", -1));
        File crop = new File(((Uri) cropped.getParcelableExtra("EXTRA_BITMAP")).getPath());
        assertEquals(box.getWidth(), ImageIO.read(crop).getWidth());
        ImageAnnotation annotation = attach(pra, review);

        MultiSelectSpinner parts = annotation.findViewById(R.id.ImageAnnotation_body_part);
        parts.performClick();
        AlertDialog locations = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"No location specified", "Left ear", "Right ear", "Face"},
                shadowOf(locations).getItems());
        shadowOf(locations).clickOnItem(1);
        locations.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.new_part)).setText("Chin");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        locations = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Chin", shadowOf(locations).getItems()[4]);
        shadowOf(locations).clickOnItem(4);
        locations.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((EditText) annotation.findViewById(R.id.ImageAnnotation_caption)).setText("Behind the ear");
        RunnerSupport.click(annotation, R.id.ImageAnnotation_done);
        assertTrue(annotation.isFinishing());
        Cursor row = images();
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("Behind the ear", row.getString(row.getColumnIndex("description")));
        assertEquals("Left ear, Chin", row.getString(row.getColumnIndex("body_location")));
        long kept = row.getLong(row.getColumnIndex("_id"));
        row.close();

        // From the library: a gallery answers with a media URI whose DATA column holds the file.
        RunnerSupport.click(pra, R.id.procedure_runner_camera);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult library = shadowOf(pra).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, library.intent.getAction());
        assertEquals("image/*", library.intent.getType());
        assertEquals(2001, library.requestCode);
        File gallery = new File(pra.getCacheDir(), "gallery.jpg");
        try (OutputStream out = new FileOutputStream(gallery)) {
            jpeg(out, 200, 200);
        }
        Uri picked = media.add("images", gallery);
        shadowOf(pra).receiveResult(library.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        review = RunnerSupport.started(pra, PictureReviewActivity.class);
        assertEquals(200, ((TouchImageView) review.findViewById(R.id.image)).getDrawable().getIntrinsicWidth());
        RunnerSupport.click(review, R.id.ok);
        annotation = attach(pra, review);
        assertEquals(2, images().getCount());
        RunnerSupport.click(annotation, R.id.ImageAnnotation_discard);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(annotation.isFinishing());
        row = images();
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(kept, row.getLong(0));
        row.close();

        ListView list = RunnerSupport.find(RunnerSupport.current(pra), ListView.class, null);
        assertEquals(1, list.getAdapter().getCount());
        View listed = list.getAdapter().getView(0, null, list);
        assertEquals("Behind the ear", ((TextView) listed.findViewById(R.id.image_question_row_description)).getText().toString());
        assertEquals("Left ear, Chin", ((TextView) listed.findViewById(R.id.image_question_row_location)).getText().toString());

        byte[] stored = Files.readAllBytes(new File(pra.getFilesDir(), "case_images/image_" + kept).toPath());
        CustomerServer.Case sent = upload(pra, USER, PASSWORD);
        assertArrayEquals(stored, sent.entries.get("10_" + kept + ".jpg"));
        JSONObject picture = question(sent, 10).getJSONArray("images").getJSONObject(0);
        assertEquals("10_" + kept + ".jpg", picture.getString("filename"));
        assertEquals("Behind the ear", picture.getString("description"));
        assertEquals("Left ear, Chin", picture.getString("location"));
    }

    // ---- helpers ----

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The runner of this questionnaire (passcode 1234 when it has one), walked from the entry page to this question. */
    static ProcedureRunnerActivity runnerAt(String user, String password, String title, int questionId) throws Exception {
        HomeActivity home = RunnerSupport.home(TestSupport.loggedIn(user, password));
        RunnerSupport.tap(home, title);
        if (shadowOf(home).peekNextStartedActivity() == null) {
            AlertDialog passcode = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) passcode.findViewById(R.id.passcode_field)).setText("1234");
            passcode.findViewById(R.id.passcode_ok).performClick();
            idle();
        }
        ProcedureRunnerActivity pra = RunnerSupport.started(home, ProcedureRunnerActivity.class);
        RunnerSupport.begin(pra, "MQ-" + questionId);
        while (RunnerSupport.currentPage(pra).element.id != questionId) {
            if (RunnerSupport.currentPage(pra).element.id == 2) {
                // Patient Intake's name is required and must have exactly 40 characters.
                RunnerSupport.find(RunnerSupport.current(pra), EditText.class, null)
                        .setText("Asha Test Patient of the North Clinic 01");
            }
            RunnerSupport.next(pra);
        }
        return pra;
    }

    /** A real JPEG, as a camera or gallery app writes it. */
    private static void jpeg(OutputStream out, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, x < width / 2 ? 0xCC3300 : 0x3366FF);
            }
        }
        assertTrue(ImageIO.write(image, "jpg", out));
    }

    /** The platform's media store, as far as the camera, gallery and video recorder results need it. */
    public static class MediaStand extends ContentProvider {
        final Map<Uri, File> files = new HashMap<>();
        final List<Uri> deleted = new ArrayList<>();

        Uri add(String kind, File file) {
            Uri uri = Uri.parse("content://media/external/" + kind + "/media/" + (files.size() + deleted.size() + 1));
            files.put(uri, file);
            return uri;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /** MediaStore.scanFile: a file URI handed to another app becomes a media URI. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, add("images", new File(arg)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            c.addRow(new Object[] {files.get(uri).getPath()});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(files.get(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            deleted.add(uri);
            return files.remove(uri) != null ? 1 : 0;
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

    private static Cursor images() {
        return TestSupport.app().getContentResolver().query(ClickDBHelper.ImageSQLFormat.CONTENT_URI,
                null, null, null, null);
    }

    /** Hands PictureReviewActivity's result to the runner, waits for AttachImageTask and opens the ImageAnnotation it starts. */
    private static ImageAnnotation attach(ProcedureRunnerActivity pra, PictureReviewActivity review) throws Exception {
        assertTrue(review.isFinishing());
        IntentForResult request = shadowOf(pra).getNextStartedActivityForResult();
        assertEquals(2003, request.requestCode);
        shadowOf(pra).receiveResult(request.intent, shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());
        TestSupport.waitFor(() -> shadowOf(pra).peekNextStartedActivity() != null
                && Intent.ACTION_EDIT.equals(shadowOf(pra).peekNextStartedActivity().getAction()));
        return RunnerSupport.started(pra, ImageAnnotation.class);
    }

    /** Walks to the review page, uploads with the password, runs UploadService and returns the case the stub received. */
    static CustomerServer.Case upload(ProcedureRunnerActivity pra, String user, String password) throws Exception {
        CustomerServer server = TestSupport.server();
        int before = server.getCases().size();
        shadowOf((android.app.Application) TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        while (RunnerSupport.reviewPage(pra) == null) {
            RunnerSupport.next(pra);
        }
        RunnerSupport.click(pra, R.id.procedure_done_upload);
        AlertDialog auth = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) auth.findViewById(R.id.SubmitAuthentication_password)).setText(password);
        auth.findViewById(R.id.SubmitAuthentication_upload).performClick();
        TestSupport.waitFor(pra::isFinishing);
        Intent service = shadowOf((android.app.Application) TestSupport.app()).getNextStartedService();
        assertNotNull("UploadService not started", service);
        Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);
        TestSupport.waitFor(() -> server.getCases().size() > before);
        return server.getCases().get(server.getCases().size() - 1);
    }

    static JSONObject question(CustomerServer.Case sent, int id) throws Exception {
        JSONArray questions = new JSONObject(sent.answers()).getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            if (questions.getJSONObject(i).getInt("id") == id) {
                return questions.getJSONObject(i);
            }
        }
        throw new AssertionError("no question " + id + " in " + questions);
    }
}
