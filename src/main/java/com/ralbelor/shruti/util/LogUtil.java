/*
 * Writes log lines to the Android log and, while enableCrashlytics is true, to Crashlytics. It can
 * also start logcat writing selected tags to a timestamped file in a directory on external
 * storage. Before starting that capture, initFileLog deletes files in the directory that are older
 * than ten days.
 */
package com.ralbelor.shruti.util;

import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class LogUtil {

  /**
   * Public and mutable, and read on every log call. Setting it to false keeps messages in the
   * Android log only.
   */
  public static boolean enableCrashlytics = true;

  public static void log( String tag , String msg )
    {
      Log.i( tag , msg );
      if( enableCrashlytics )
          Crashlytics.log( 1 , tag , msg );
    }

  /**
   * Returns the millisecond timestamp used in the file name, or 0 when external storage is not
   * writable. A failed logcat start is only printed, so a nonzero result does not show that
   * capture began.
   */
  public static long initFileLog( )
    {
      long  ts = 0;

      if( !IOUtil.isExternalStorageWritable() ) {
          Crashlytics.logException(
              new RuntimeException( "Cannot access external to write log" ) );
          return 0;
      }

      File log_dir = new File ( Environment.getExternalStorageDirectory() + "/ShrutiLogs");

      ts = System.currentTimeMillis();

      File log_file  = new File( log_dir , "log_" + ts + ".txt" );

      if( ! log_dir.exists() ){
          log_dir.mkdir();
      }
      else{
          File[] logs = log_dir.listFiles();
          if( logs != null ){
              for( File file : logs ){
                  // Delete log file created before 10 days
                  long    currentTime = System.currentTimeMillis();
                  long    fileTime = file.lastModified();

                  // Age is measured from the last-modified time. Any file in the directory older
                  // than ten days is removed, whatever its name.
                  if( ( currentTime - fileTime ) > TimeUnit.DAYS.toMillis( 10 ) ){
                      file.delete();
                  }
              }
          }
      }

      // Only keep the logs of ProcedureRunnerActivity and HomeActivity2

      try {
          // Clearing the logcat buffer first means the file receives only entries logged from this
          // point on.
          Runtime.getRuntime().exec( "logcat -c" );
          Runtime.getRuntime().exec( "logcat -f " + log_file + " *:S ProcedureRunnerActivity:D HomeActivity2:D" );
      }
      catch( IOException e ){
          e.printStackTrace();
      }

      return ts;
   }
}
