package com.ralbelor.shruti.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utilities for resizing bitmaps.
 */

public class BitmapUtil
    {
      public static final int MIN_SIZE_DEFAULT = 1024;
      public static final int MAX_SIZE_DEFAULT = 2048;

      public static int scaleFor( final int width , final int height , final int minSize , final int maxSize )
        {
          // Rounds log2(longest side / maxSize) to the nearest whole power of two, so the result
          // can still leave the image over maxSize. Example: 5000x3000 with maxSize 2048 gives
          // 5000/2048 ≈ 2.44, log2 ≈ 1.29, rounded to 1, so the factor is 2 and the result is
          // 2500x1500. minSize does not enter the formula.
          int   factor = (int) Math.pow( 2, Math.round( Math.log( maxSize / (double) Math.max( width , height ) ) / Math.log( 0.5 ) ) );
          // Images already under maxSize give a negative exponent: 1000 px gives 2^-1 = 0.5, which
          // the cast turns into 0. The clamp keeps the factor at least 1.
          if( factor <= 1 )
              factor = 1;
          return factor;
      }

      public static int scaleFor( final int width , final int height )
        {
          return scaleFor( width , height , MIN_SIZE_DEFAULT , MAX_SIZE_DEFAULT );
        }

      public static int scaleFor( final InputStream input , final int minSize , final int maxSize )
        {
          final BitmapFactory.Options opts = new BitmapFactory.Options();
          opts.inJustDecodeBounds = true;
          // Only the header is read and no bitmap is returned. The stream is consumed, so the full
          // decode needs a new stream. If decoding fails, the sizes are -1, the log becomes NaN,
          // Math.round gives 0 and the factor comes out as 1.
          BitmapFactory.decodeStream( input , null , opts );
          return scaleFor( opts.outWidth , opts.outHeight , minSize , maxSize );
      }

      public static int scaleFor( final InputStream input )
        {
          return scaleFor( input , MIN_SIZE_DEFAULT , MAX_SIZE_DEFAULT );
        }

      public static int scaleFor( final File file , final int minSize , final int maxSize )
        {
          // Any open or close failure means no downsampling, a factor of 1.
          try {
              final FileInputStream stream = new FileInputStream( file );
              final int result = scaleFor( stream , minSize , maxSize );
              stream.close();
              return result;

          } catch( final FileNotFoundException e ) {
              return 1; // i don't know if it makes sense come here

          } catch( final IOException e ) {
              return 1; // i don't know if it makes sense come here
          }
        }

      public static Bitmap loadScaled( final InputStream input , final int inSampleSize )
        {
          final BitmapFactory.Options opts = new BitmapFactory.Options();
          // The decoder keeps one pixel in every inSampleSize per side. Values of 1 or less keep
          // full size.
          opts.inSampleSize = inSampleSize;
          return BitmapFactory.decodeStream( input , null , opts );
        }

      public static Bitmap loadScaled( final File file , final int inSampleSize )
        {
          try {
              final FileInputStream stream = new FileInputStream( file );
              try {
                  return loadScaled( stream , inSampleSize );
              } finally {
                  stream.close();
              }

          } catch( final FileNotFoundException e ) {
              return null; // i don't know if it makes sense come here

          } catch( final IOException e ) {
              return null; // i don't know if it makes sense come here
          }
        }

      public static Bitmap loadToFit( final File file , final int minSize , final int maxSize )
        {
          // Opens the file twice because the bounds pass uses up the first stream.
          return loadScaled( file , scaleFor( file , minSize , maxSize ) );
        }

      public static Bitmap loadToFit( final File file )
        {
          return loadToFit( file , MIN_SIZE_DEFAULT , MAX_SIZE_DEFAULT );
        }

      public static Bitmap scaleToFit( final Bitmap bitmap , final int minSize , final int maxSize )
        {
          final int w = bitmap.getWidth();
          final int h = bitmap.getHeight();

          // Bitmaps whose longest side is under maxSize are returned unchanged.
          if( Math.max( w , h ) < maxSize )
              return bitmap;

          final int factor = scaleFor( w , h , minSize , maxSize );

          if( factor > 1 ) {
              final int sw = w / factor;
              final int sh = h / factor;

              // Both scaled sides must stay at least minSize, or the original is kept. Example:
              // 4000x1500 with factor 2 and minSize 1024 gives 2000x750, which is rejected.
              if( (sw >= minSize) && (sh >= minSize) )
                  try {
                      // Returns a new bitmap. The original is not recycled and stays the caller's
                      // to release.
                      return Bitmap.createScaledBitmap( bitmap , sw , sh , true );

                  } catch( final OutOfMemoryError e ) {
                      // something messy here. Maybe we have very little memory left somehow...
                  }
          }
          return bitmap; // no op
        }

      public static Bitmap scaleToFit( final Bitmap bitmap )
        {
          return scaleToFit( bitmap , MIN_SIZE_DEFAULT , MAX_SIZE_DEFAULT );
        }

      public static Bitmap extractThumbnail( final Bitmap source , final int desireWidth , final int desireHeight )
        {
          final int w = source.getWidth();
          final int h = source.getHeight();

          // Skipped only when both sides are already smaller. Otherwise it shrinks to fit the box
          // and keeps the aspect ratio. Example: 200x400 into 300x300 uses min(1.5, 0.75) and
          // gives 150x300.
          if( (w < desireWidth) && (h < desireHeight) )
              return source;

          final float factorW = desireWidth / (float) w;
          final float factorH = desireHeight / (float) h;
          final float factor  = Math.min( factorW , factorH );

          final Bitmap scaled = Bitmap.createScaledBitmap( source , (int) (w * factor) , (int) (h * factor) , true );
          // After scaling, the source is recycled and must not be used again. On the early return
          // above it is handed back untouched, and so it is when one side already fits exactly and
          // createScaledBitmap returns the source itself.
          if( scaled != source )
              source.recycle();
          return scaled;
        }
    }
