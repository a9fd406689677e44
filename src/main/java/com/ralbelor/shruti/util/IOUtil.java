/*
 * Static helpers that copy streams, map mode strings to file-descriptor flags, derive names and
 * extensions from URLs, download a URL into a file, empty a directory and log how much storage is
 * free. The category and extension arrays are plain lookup tables for callers; nothing in this
 * class reads them. copyAll passes IOException to its caller and parcelMode throws on an unknown
 * mode. downloadFile and logStorage catch their own failures and return normally.
 */
package com.ralbelor.shruti.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.ralbelor.shruti.Application;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class IOUtil {

    /*----------------------------------------------------------
     * File categories
     *---------------------------------------------------------*/

    public static final String[] FILE_CATEGORIES = { "Pending" , "PDF" , "Image" , "Video" , "Audio" , "misc." , "Not Download" };
    /*
     * Known file extensions by media type
     */
    public static final String[] IMAGE_EXTENSIONS = { "jpg" , "jpeg" , "jfif" , "exif" , "tiff" , "raw" , "gif" , "bmp" , "png" , "ppm" , "pgm" , "pbm" ,
                                                      "pnm" , "pfm" , "pam" , "webp" , "hdr" , "rgbe" , "iff-rgfx" };

    public static final String[] VIDEO_EXTENSIONS = { "3g2" , "3gp" , "asf" , "asx" , "avi" , "flv" , "m4v" , "mov" , "mp4" , "mpg" , "rm" , "srt" , "swf" ,
                                                      "vob" , "wmv" , "ogg" };

    public static final String[] AUDIO_EXTENSIONS = { "act" , "aiff" , "aac" , "alac" , "amr" , "wav" , "atrac" , "au" , "awb" , "dct" , "dss" , "dvf" ,
                                                      "flac" , "gsm" , "iklax" , "ivs" , "m4a" , "m4p" , "mmf" , "mp3" , "mpc" , "msv" , "opus" , "ra" ,
                                                      "tta" , "vox" , "wav" , "wma" , "wavpack" };

    /**
     * Reads until read returns -1 and writes exactly the count read each time. Neither stream is
     * flushed or closed here, so the caller owns both. The buffer must have a nonzero length,
     * because a zero-length read returns 0 rather than -1.
     */
    public static void copyAll( InputStream in , OutputStream out , byte[] buffer ) throws IOException
      {
        int len;
        while ((len = in.read( buffer , 0 , buffer.length )) != -1)
            out.write( buffer , 0 , len );
    }

    public static void copyAll( InputStream in , OutputStream out , int bufferSize ) throws IOException
      {
        copyAll( in , out , new byte[ bufferSize ] );
    }

    public static void copyAll( InputStream in , OutputStream out ) throws IOException
      {
        // Uses a 64 KiB buffer, newly allocated on each call.
        copyAll( in , out , 65536 );
    }

    /**
     * Maps fopen-style mode strings to ParcelFileDescriptor flags: "w" truncates, "wa" appends and
     * "rwt" truncates while still allowing reads. Any other string, including one in upper case,
     * throws.
     */
    public static int parcelMode( String mode )
      {
        if( mode.equals( "w" ) )
            return ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE;
        else if( mode.equals( "wa" ) )
            return ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_APPEND;
        else if( mode.equals( "r" ) )
            return ParcelFileDescriptor.MODE_READ_ONLY;
        else if( mode.equals( "rw" ) )
            return ParcelFileDescriptor.MODE_READ_WRITE;
        else if( mode.equals( "rwt" ) )
            return ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE;
        else
            throw new RuntimeException( "invalid stream mode" );
    }

    public static String fileNameFromURL( String url )
      {
        String path = Uri.parse( url ).getPath();
        return path.substring( path.lastIndexOf( '/' ) + 1 , path.length() );
    }

    public static String createNameFromURL( String url )
      {
        String path = Uri.parse( url ).getPath();
        String name = path.substring( 0 , Math.max( 0 , path.lastIndexOf( '/' ) ) ).replaceAll( "[^a-zA-Z0-9]+" , "" );
        name += path.substring( path.lastIndexOf( '/' ) + 1 , path.length() );
        return name.replace( "%" , "" );
    }

    public static String getFileExtension( String path ){
        String result ="";

        int i;
        if( path.startsWith( "http" ) ){
            path = Uri.parse( path ).getPath();
        }

      if(!TextUtils.isEmpty(path)){
        i = path.lastIndexOf('.');
        if ( i >= 0 && i+1 < path.length() ){
            result = path.substring( i+1 );
        }
      }
        return result;
    }

    /**
     * Streams the URL body to outFile in 5 KiB chunks. It allows 30 seconds to connect and 5
     * seconds for each read. Failures are printed and swallowed, never thrown.
     */
    public static void downloadFile( String path , File outFile ){
        BufferedInputStream bStream = null;
        FileOutputStream fStream = null;
        try {
            URL url = new URL(path);
            URLConnection connection = url.openConnection();
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(30000);

            InputStream iStream = connection.getInputStream();
            bStream = new BufferedInputStream( iStream , 5*1024 );
            fStream = new FileOutputStream( outFile );

            byte data[] = new byte[ 5 * 1024 ];
            int count = 0;

            while( ( count = bStream.read(data) ) != -1 ){
                fStream.write( data, 0, count );
            }
            fStream.flush();
            fStream.close();
            bStream.close();
        }
        catch( Exception ex ){
            ex.printStackTrace();
            // The streams are closed and a partly written file is deleted: callers take an
            // existing file as downloaded.
            try {
                if( bStream != null )
                    bStream.close();
            } catch( IOException e ) {}
            if( fStream != null ) {
                try {
                    fStream.close();
                } catch( IOException e ) {}
                // Deletion happens only once the output stream has been opened. If the connection
                // fails first, a file that already existed is left as it was.
                outFile.delete();
            }
        }
    }

    /**
     * Deletes direct children only. A subdirectory that is not empty cannot be deleted and stays.
     * A path that is not a directory is ignored.
     */
    public static void removeAllFilesFromDirectory( File dir )
      {
        if( dir.isDirectory() ) {
            String[] children = dir.list();
            for( int a = 0 ; a < children.length ; a++ )
                new File( dir , children[ a ] ).delete();
        }
    }

    /**
     * Logs free megabytes for internal and external storage under the given tag through LogUtil.
     * External access is tested with the app's external files directory, but free space is
     * measured on the root of external storage. Any exception goes to Crashlytics instead of
     * propagating.
     */
    public static void logStorage( String tag )
      {
        try {
            Context     context = Application.getInstance();
            if( context.getFilesDir() != null )
                LogUtil.log( tag , "can access internal file: " + ActivityUtil.megabytesAvailable( context.getFilesDir() ) );
            else
                LogUtil.log( tag , "cannot access internal file" );

            String state = "external is readable " + isExternalStorageReadable()
                    + "\nexternal is writable " + isExternalStorageWritable() + "\n";

            if( context.getExternalFilesDir( null ) != null )
                LogUtil.log( tag , state + "can access external file: " + ActivityUtil.megabytesAvailable( Environment.getExternalStorageDirectory() ) );
            else
                LogUtil.log( tag , state + "cannot access external file" );
        }
        catch( Exception e ){
            e.printStackTrace();
            Crashlytics.logException(e);
        }
      }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable()
      {
        String state = Environment.getExternalStorageState();
        // A read-only mount counts as not writable here, though isExternalStorageReadable accepts
        // it.
        if( Environment.MEDIA_MOUNTED.equals( state ) )
            return true;

        return false;
    }

    /* Checks if external storage is available to at least read */
    public static boolean isExternalStorageReadable()
      {
        String state = Environment.getExternalStorageState();
        if( Environment.MEDIA_MOUNTED.equals( state ) || Environment.MEDIA_MOUNTED_READ_ONLY.equals( state ) )
            return true;

        return false;
    }
}
