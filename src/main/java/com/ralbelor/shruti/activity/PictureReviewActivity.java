/*
 * Loads a picture given by URI in the starting intent, decodes it downsampled toward the screen's
 * smaller side, and shows it in a zoomable TouchImageView under a bounding view. Once the image
 * view reports its size through the Measure callback, the bounding view is sized to fit both the
 * image and the display. OK crops the image view's drawing cache to that bounding view, writes the
 * crop as a JPEG to the external cache, and returns its file URI with the incoming id and tag;
 * Cancel just finishes. onCreate must run initView before runResizeImage, because the latter puts
 * the bitmap into the view found by the former.
 */
package com.ralbelor.shruti.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ralbelor.shruti.R;
import com.ralbelor.shruti.procedure.PictureElement;
import com.ralbelor.shruti.util.ActivityUtil;
import com.ralbelor.shruti.view.TouchImageView;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;

/*
 * 
 * Display picture user has selected. make adjustments and transform them if needed
 */


public class PictureReviewActivity extends Activity {

	private FrameLayout mDisplayLayout;
	private TouchImageView mImageView;
	private View mResultView;
	private Button btnOk, btnCancel;
	/**
	 * Id and tag come from the starting intent and go back unchanged in the result, so the caller
	 * can match the result to its request; the id is -1 when the extra is absent.
	 */
	private int mId;
	private String mTag;
	private Bitmap mBitmap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
			setContentView(R.layout.picture_review);
			mId = getIntent().getIntExtra ( PictureElement.EXTRA_ID, -1 );
			mTag = getIntent().getStringExtra ( PictureElement.EXTRA_TAG);
			
			// The views and listeners must exist before runResizeImage sets the bitmap on
			// mImageView.
			initView();
			runResizeImage();

		
	}

	private void initView() {
		mDisplayLayout = (FrameLayout) findViewById ( R.id.display_layout );
		mImageView = (TouchImageView) findViewById ( R.id.image );
		mResultView = findViewById ( R.id.view_bound );
		btnOk = (Button) findViewById  ( R.id.ok );
		btnCancel = (Button)  findViewById ( R.id.cancel );
		
		mImageView.setMeasure (new Measure  () {
			@Override
			public void doneMeasure () {
				// The box takes the smaller of image and display on each axis; for example, a
				// 1200x800 image in a 1080x1500 frame gives a 1080x800 box, centered by
				// Gravity.CENTER.
				int imageWidth = mImageView.actW;
				int imageHeight = mImageView.actH;
				int displayWidth = mDisplayLayout.getMeasuredWidth();
				int displayHeight = mDisplayLayout.getMeasuredHeight();
				int resultWidth = imageWidth > displayWidth ? displayWidth : imageWidth ;
				int resultHeight = imageHeight > displayHeight ? displayHeight : imageHeight;
				mResultView.setLayoutParams ( new FrameLayout.LayoutParams ( resultWidth, resultHeight, Gravity.CENTER ));
			}		
		});
		
		btnOk.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				
				Intent data =  null;
				try {
				    	// The crop comes from what the image view currently draws, so any zoom or
				    	// pan the user applied is part of the result.
				    	mImageView.setDrawingCacheEnabled ( true );
					Bitmap originBitmap = mImageView.getDrawingCache();
					// Left and top are clamped to 0 because the box can sit at a negative offset
					// in its parent; right and bottom are used as they are and trimmed by the
					// checks below.
					int finalLeft = (mResultView.getLeft() < 0 ? 0 : mResultView.getLeft());
					int finalTop = (mResultView.getTop() < 0 ? 0 : mResultView.getTop());
					Rect cropRect = new Rect ( finalLeft, finalTop , mResultView.getRight(), mResultView.getBottom()   );			
					int resultWidth = cropRect.width();
					int resultHeight = cropRect.height();
					
					// If the box runs past the cached bitmap's right or bottom edge, that side's
					// size becomes what the bitmap has from the crop origin on.
					if (cropRect.left + cropRect.width() > originBitmap.getWidth() ) 
					    resultWidth = originBitmap.getWidth() - cropRect.left;
					
					if (cropRect.top + cropRect.height() > originBitmap.getHeight() ) 	
					    resultHeight = originBitmap.getHeight() - cropRect.top;
					    
					
					Bitmap output = Bitmap.createBitmap( resultWidth, resultHeight, Bitmap.Config.RGB_565);
					
					Rect src = new Rect ( cropRect );
					Rect dest = new Rect ( 0, 0, resultWidth, resultHeight);
					RectF rect = new RectF( src.left, src.top, resultWidth, resultWidth );
					Canvas canvas = new Canvas ( output );		
			
					final Path path = new Path(); 
					path.addRect ( rect, Path.Direction.CW ); 
					canvas.clipPath ( path );
					Paint paint = new Paint();
					
					canvas.drawBitmap ( originBitmap, new Rect( 0, 0, originBitmap.getWidth(), originBitmap.getHeight() ), dest, paint );
					
					Matrix matrix = new Matrix();
					matrix.postScale ( 1.0f, 1.0f );
					// A scale of 1 keeps the crop at its on-screen pixel size, and this bitmap is
					// the one saved to the file.
					Bitmap resizedBitmap = Bitmap.createBitmap ( originBitmap, cropRect.left, cropRect.top, resultWidth, resultHeight, matrix, true );
					Uri imgURI  = getImageUri ( PictureReviewActivity.this, resizedBitmap);
						
					// The result intent is only built after the file is written; if anything above
					// throws, setResult is never called and the caller gets the Activity default,
					// RESULT_CANCELED.
					data = new Intent();
					data.putExtra ( PictureElement.EXTRA_BITMAP, imgURI );
					data.putExtra ( PictureElement.EXTRA_ID , mId  );
					data.putExtra ( PictureElement.EXTRA_TAG, mTag );
					setResult(RESULT_OK , data );
				}catch (Exception e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
				// finish runs whether or not the crop succeeded.
				finish();
			}
		});
		
		btnCancel.setOnClickListener (new View.OnClickListener () {

			@Override
			public void onClick (View v) {
				finish();
			}
			
		});
	}

	public interface Measure {
		public void doneMeasure();
	}

	/**
	 * Reads the whole stream into memory so the same bytes can be decoded twice: first for bounds
	 * only, then for pixels.
	 */
	private void runResizeImage () {
		try {
			Uri imageUri = getIntent().getParcelableExtra ( PictureElement.EXTRA_URI);
	      	BufferedInputStream bufferStream = new BufferedInputStream ( getContentResolver().openInputStream ( imageUri ));
	      	
	      	byte [] data = new byte [0]	;
	      	byte [] buffer = new byte [1024];
	      	int writtenBytes = 0;
	      	int numRead = 0;
	      	while ((numRead = bufferStream.read(buffer)) > -1) {
	      		if (numRead != 0) {
	      			// When the array is full it grows to twice the needed length. For example, a
	      			// first 1024-byte read gives an array of 2048, the second read fits exactly,
	      			// and the third needs 3072 and allocates 6144. Only the first writtenBytes
	      			// bytes are valid.
	      			int newLength = writtenBytes + numRead;	      			
	      			if (newLength > data.length) {
	      				byte [] newData = new byte [newLength * 2];
	      				System.arraycopy (data, 0, newData, 0, writtenBytes );
	      				
	      				data = newData;
	      			}
	      			
	      			System.arraycopy ( buffer, 0, data, writtenBytes, numRead);
	      			writtenBytes = newLength;
	      		}
	      	}
	      	bufferStream.close();

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds  = true;
			// read only the image bounds first
			BitmapFactory.decodeByteArray ( data, 0, writtenBytes, opts);
			
			int scaledWidth = ActivityUtil.getScreenWidth ( this );
			int scaledHeight = ActivityUtil.getScreenHeight ( this);
			
			// Both target sides are the smaller screen dimension, so a 1080x1920 screen aims at
			// 1080x1080, measured against the outWidth and outHeight filled in by the bounds pass.
			int scale = scaledWidth < scaledHeight ? scaledWidth : scaledHeight;

			
			opts.inSampleSize  = ActivityUtil.calculateInSampleSize( opts , scale, scale );
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			// inJustDecodeBounds must be reset, or the second decode would again return no bitmap.
			opts.inJustDecodeBounds  = false;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			mBitmap = BitmapFactory.decodeByteArray ( data, 0, writtenBytes, opts);
			
			mImageView.setImageBitmap( mBitmap );
			mImageView.setMaxZoom(4f);
		} catch (Exception e) {
			// Any failure while reading or decoding leaves the view without a bitmap; the error is
			// only printed and logged to Crashlytics.
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	private  Uri getImageUri ( Context context, Bitmap bitmap ) {
		Uri uri = null;

		try {
			// A fixed name in the external cache directory, so each confirmed crop overwrites the
			// previous one.
			File f =  new File ( context.getExternalCacheDir(), "camera2.jpg");
			if (f.getParentFile() != null )
				f.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream ( f );
			
			bitmap.compress ( Bitmap.CompressFormat.JPEG , 100, fos);		
			// The stream is flushed and closed before the URI is handed out, so a reader of the
			// file sees the whole JPEG.
			fos.flush();
			fos.close();

			uri = Uri.fromFile ( f );
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		// Null when writing failed, and in that case it is put into the result intent as it is.
		return uri;
	}
	
	
} // end class
