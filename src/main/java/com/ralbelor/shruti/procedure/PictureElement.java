/*
 * Lets the user attach pictures to a question and lists those stored in the image content provider
 * for this element's id. createView queries rows whose question matches id and whose file_valid is
 * 1, and ImageAdapter shows each with its description, body location and a cached thumbnail.
 * Pictures arrive through onActivityResult, where a gallery or camera result becomes a file URI
 * handed to PictureReviewActivity with the question id and tags. contentsToJSON reads the same
 * table through the resolver saved by createView, so it lists images only once the view has been
 * built.
 */
package com.ralbelor.shruti.procedure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbelor.shruti.R;
import com.ralbelor.shruti.activity.PictureReviewActivity;
import com.ralbelor.shruti.activity.ProcedureRunnerActivity;
import com.ralbelor.shruti.db.ClickDBHelper;
import com.ralbelor.shruti.model.Procedure;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.util.BitmapUtil;
import com.ralbelor.shruti.util.IOUtil;
import com.ralbelor.shruti.view.OfflineWebView;
import com.cogini.OnActivityResultListener;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureElement extends ProcedureElement implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnActivityResultListener {

    /**
     * Target size passed to BitmapUtil.scaleFor when choosing the thumbnail scale, both in the
     * list and for the cover photo.
     */
    private static final int THUMBNAIL_SIZE = 128;

    public static final String EXTRA_URI = "EXTRA_URI";
    public static final String EXTRA_BITMAP = "EXTRA_BITMAP";
    public static final String EXTRA_ID = "EXTRA_ID";
    public static final String EXTRA_TAG = "EXTRA_TAG";

    /**
     * The gallery and camera codes are handled in onActivityResult, and IMAGE_REVIEW is used to
     * start the review screen.
     */
    public static final int PICK_IMAGE_FROM_GALLERY = 2001;
    public static final int PICK_IMAGE_FROM_CAMERA = 2002;
    public static final int IMAGE_REVIEW = 2003;

    private ContentResolver cr;
    private Cursor cursor;
    private ImageAdapter imageAdapter;
    private ListView imageList;
    private String mTooltips;
    private String mTag;

    /**
     * Time stays 0 until a load succeeds, so a new entry whose first load failed is reloaded on
     * the next bind.
     */
    private static class ImageHolder {
        public Bitmap bmp;
        public long time;
    }

    private static class ImageAdapter extends CursorAdapter { 

        /**
         * Keyed by the image row _id; entries are removed only by clearCache.
         */
        private Map<Integer, ImageHolder> cachedImages;

        private int layout;

        public ImageAdapter(Context context, Cursor c,int layout) {
            super(context, c);

            this.layout = layout;

            cachedImages = new HashMap<Integer, ImageHolder>();
        }

        @Override 
        public View newView(Context context, Cursor cursor, ViewGroup parent) { 
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(layout, parent, false);
        } 

        @Override 
        public void bindView(View view, Context context, Cursor cursor) { 	

            // An empty location shows a placeholder string, and an empty description shows as
            // blank.
            String location = cursor.getString(cursor.getColumnIndexOrThrow("body_location")); 
            String description = cursor.getString(cursor.getColumnIndexOrThrow("description")); 

            if (TextUtils.isEmpty(location)) {
                location = context.getString(R.string.image_annotation_row_no_location_specified); 
            }
            if (TextUtils.isEmpty(description)) {
                description = ""; 
            }

            TextView descriptionText = (TextView) view.findViewById(
                    R.id.image_question_row_description); 
            descriptionText.setText(description);
            TextView locationText = (TextView) view.findViewById(
                    R.id.image_question_row_location); 
            locationText.setText(location);

            // The row _id names the image in the content provider and also keys the thumbnail
            // cache.
            int imageId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            Uri imageURI = ContentUris.withAppendedId(ClickDBHelper.ImageSQLFormat.CONTENT_URI, imageId);

            // Load thumbnail
            ImageView image = (ImageView) view.findViewById(R.id.image_question_row_image);

            ImageHolder h = cachedImages.get(imageId);

            // A thumbnail is reused only within 2000 ms of loading; one loaded at t=10000 is shown
            // again at t=11500 but decoded again at t=12100.
            if (h != null && (System.currentTimeMillis() - h.time < 2000)) {
                // Cached and recently loaded
                image.setImageBitmap(h.bmp);

            } else {
                if (h == null) {
                    h = new ImageHolder();
                    cachedImages.put(imageId, h);
                }

                try {
                    Bitmap bmp;
                    // The image is opened twice because the first stream is consumed while
                    // choosing the scale; the second is decoded at that scale.
                    InputStream in = context.getContentResolver().openInputStream(imageURI);

                    int scale = BitmapUtil.scaleFor(in, 1, THUMBNAIL_SIZE);
                    in.close();
                    in = context.getContentResolver().openInputStream(imageURI);
                    bmp = BitmapUtil.loadScaled(in, scale);
                    in.close();
                    // The entry is stamped only after a successful decode; on the failure paths
                    // below it keeps its old bitmap and time.
                    h.time = System.currentTimeMillis();
                    h.bmp = bmp;

                    image.setImageBitmap(bmp);
                } catch (OutOfMemoryError e) {
                    // Out of memory, a missing file or another IO error shows the app icon instead.
                    image.setImageResource(R.drawable.icon);
                } catch (FileNotFoundException e) {
                    image.setImageResource(R.drawable.icon);

                } catch (IOException e) { 
                    e.printStackTrace();
                    image.setImageResource(R.drawable.icon);
                }
            }

        } 

        /**
         * Called from releaseWebViews to drop the cached bitmaps.
         */
        public void clearCache() {
            cachedImages.clear();
        }
    }

    public PictureElement(Context context, Procedure procedure, JSONObject e)
            throws JSONException {
        super(context, procedure, e);
        // optString yields an empty string when tooltips is absent, and the info icon is shown
        // only for non-empty text.
        mTooltips = e.optString("tooltips");
        // Tags are kept as the JSON text of the array and passed to the review screen; without a
        // tags array mTag stays null.
        JSONArray tag = e.optJSONArray("tags");
        if (tag != null)
        mTag = tag.toString(); 
    }

    @Override
    protected View createView(final ProcedureRunnerActivity a) {
        // Kept so contentsToJSON can query images later; until this runs, contentsToJSON writes
        // only the id.
        cr = a.getContentResolver();
        imageList = new ListView(a);		
        // Only rows for this question with file_valid equal to 1 are listed, so isAnswered and
        // getReviewAnswer count those rows only.
        cursor = a.managedQuery(ClickDBHelper.ImageSQLFormat.CONTENT_URI, 
                new String[] { "_id",
                "description",
                "body_location" }, "question = ? AND file_valid = ?", new String[] {
                    Integer.toString(id),"1" }, null 
                );		
        imageAdapter = new ImageAdapter(a, cursor, R.layout.image_question_row);
        imageList.setAdapter(imageAdapter);
        imageList.setOnItemClickListener(this);

        LinearLayout lLayout = new LinearLayout(a);
        lLayout.setOrientation(LinearLayout.VERTICAL);
        if(question == null)
            question = a.getString(R.string.picture_element_default_question);
        if(mTooltips != null && !mTooltips.isEmpty()){
                ImageView tip = new ImageView(a);
                tip.setImageResource(R.drawable.ic_info);
                // The tooltip HTML opens in a dialog whose single OK button just closes it.
                tip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(a);
                        builder.setNegativeButton(R.string.ok, null);

                        OfflineWebView webDialog = new OfflineWebView(a);
                        webDialog.setFullUrl(mTooltips);
                        webDialog.loadDataWithBaseURL(null, mTooltips,"text/html","utf-8",null);
                        webDialog.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        webDialog.setHorizontalScrollBarEnabled(false);
                        builder.setView(webDialog);
                        builder.create().show();
                    }
                });
            lLayout.addView(tip, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // The list is added last and fills the height below the optional info icon.
        lLayout.addView(imageList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        return encapsulateQuestion(lLayout);
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // For a CursorAdapter the row id passed here is the _id column, so this opens that row's
        // picture for editing; the parameter hides the element's id field.
        Uri uri = ContentUris.withAppendedId(ClickDBHelper.ImageSQLFormat.CONTENT_URI, id);
        Intent intent = new Intent(android.content.Intent.ACTION_EDIT, uri);
        view.getContext().startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
        // Returning false leaves a long press unconsumed.
        return false;
    }

    @Override
    public void contentsFromJSON(JSONObject contents) throws JSONException {
        // Only the question id is restored, and optInt gives 0 when it is missing.
        id = contents.optInt("id");
    }

    @Override
    public JSONObject contentsToJSON() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("id", id);

        if (cr == null) return ret;

        // Unlike the list, this query does not filter on file_valid, so every row for the question
        // is written.
        Cursor c = cr.query(ClickDBHelper.ImageSQLFormat.CONTENT_URI, 
                null, "question = ?",
                new String[] { String.valueOf(id) }, null);

        JSONArray images = new JSONArray(); 

        c.moveToFirst();
        while (!c.isAfterLast()) {
            // Filenames join the question id and row id; question 7 with row 12 gives "7_12.jpg".
            String path = String.valueOf(id) +"_"+ c.getInt(c.getColumnIndex("_id")) + ".jpg";
            String description = c.getString(c.getColumnIndex("description"));
            String location = c.getString(c.getColumnIndex("body_location"));
            float x = c.getFloat(c.getColumnIndex("body_location_x"));
            float y = c.getFloat(c.getColumnIndex("body_location_y"));
            JSONObject image = new JSONObject();
            image.put("filename",path);
            image.put("description",description);
            // An empty location is left out of the image object.
            if(!"".equals(location)){
                    image.put("location", location);
            }
            // Coordinates are written only when both are non-negative, so a negative value marks a
            // picture with no point.
            if(x >= 0 && y >= 0){
                    image.put("x",x);
                    image.put("y",y);
            }
            images.put(image);
            c.moveToNext();

        }
        c.close();

        ret.put("images", images);

        return ret ;
    }


    @Override
    public boolean onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
        Uri original = null;

        switch(requestCode) {
        case PICK_IMAGE_FROM_GALLERY:

            if (resultCode == Activity.RESULT_OK) {
                String realPath = ActivityUtil.getRealPathFromURI(a, data.getData());

                if (!realPath.contains("file://"))
                    realPath = "file://"+realPath;
                original = Uri.parse(realPath);
            }

            break;

        case PICK_IMAGE_FROM_CAMERA:
            if (resultCode == Activity.RESULT_OK) {
                // The camera photo is read from camera.jpg in the external cache directory, not
                // from data; a missing file is logged and reported, but review still starts with
                // that URI.
                File cameraPath = new File(a.getExternalCacheDir(), "camera.jpg");
                if (!cameraPath.exists()) {
                    IOUtil.logStorage(TAG);
                    Crashlytics.logException(new RuntimeException("cannot take photo from camera"));
                }
                original = Uri.fromFile(cameraPath);
            }

            break;

        // Other request codes, including IMAGE_REVIEW, and results that are not OK leave original
        // null, so no review starts.
        default:
            original = null;
        }
        // Hand the picked image over for review
        if (original != null) {
            Intent intent = new Intent(a, PictureReviewActivity.class);
            intent.putExtra(EXTRA_URI, original);
            intent.putExtra(EXTRA_ID, id);
            intent.putExtra(EXTRA_TAG, mTag);
            // The review screen's result comes back under IMAGE_REVIEW.
            a.startActivityForResult(intent, IMAGE_REVIEW);
        }
        // True is returned for every request code and result.
        return true;
    }

    @Override
    public boolean isAnswered() {
        // False until createView has set up the adapter.
        return imageAdapter != null && imageAdapter.getCount() > 0;
    }

    @Override
    public String getReviewAnswer() {
        // Three listed pictures read "3 image(s)".
        return imageAdapter == null? "0 image(s)" :  imageAdapter.getCount() + " image(s)";
    }

    @Override
    public Bitmap getCoverPhoto(final Activity a) {
        Bitmap bitmap = null;
        int globalId = -1;
        try {
            // The loop walks to the last row, so the cover is the last listed image; with no
            // cursor or no rows globalId stays -1.
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    do{
                        globalId = cursor.getInt(cursor.getColumnIndex("_id"));
                    } while (cursor.moveToNext());
                }
            }
            // Any failure to open or decode, including running out of memory, returns null.
            Uri imageURI = ContentUris.withAppendedId(ClickDBHelper.ImageSQLFormat.CONTENT_URI, globalId);
            InputStream in = a.getContentResolver().openInputStream(imageURI);

            int scale = BitmapUtil.scaleFor(in, 1, THUMBNAIL_SIZE);
            in.close();

            in = a.getContentResolver().openInputStream(imageURI);
            bitmap = BitmapUtil.loadScaled(in, scale);
            in.close();
        } catch (java.lang.OutOfMemoryError e) {

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void updateView() {



    }
    
    @Override
    public void releaseWebViews() {
    	// Clearing the cache drops the thumbnail bitmaps held by the adapter.
    	super.releaseWebViews();
    	if (imageAdapter != null) {
    		imageAdapter.clearCache();
    	}
    }

}
