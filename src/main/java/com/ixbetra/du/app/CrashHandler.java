/*
 * Records uncaught exceptions and then shuts the application down. When a crash happens, the error
 * is sent to the statistics agent, and the full stack trace is written to the log and to a file in
 * external cache storage. After that, onTerminate runs on the thread that built the handler. If
 * the crash happens on that same thread, onTerminate runs directly; from any other thread it is
 * posted to that thread's queue.
 */
package com.ixbetra.du.app;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;

import com.ixbetra.du.log.Logger;
import com.umeng.analytics.StatisticsAgent;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.io.FileUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

  private static final Logger logger = Logger.forClass( CrashHandler.class );

  private final Application application;
  /**
   * Bound to the constructing thread's looper, so the constructor must run on a thread that has
   * one.
   */
  private Handler handler;
  private Thread ownerThread;

  public CrashHandler( Application application ) {
    this.application = application;
    handler = new Handler();
    ownerThread = Thread.currentThread();
  }

  @Override
  public void uncaughtException( Thread thread, Throwable throwable ) {
    StatisticsAgent.reportError( application.getApplicationContext(), throwable );
    writeCrashLog( throwable );
    // onTerminate touches activities and other state owned by the creating thread, so calls from
    // other threads are queued onto it.
    if( Thread.currentThread() != ownerThread ) {
      handler.post( new Runnable() {
        @Override
        public void run() {
          application.onTerminate();
        }
      } );
    } else {
      application.onTerminate();
    }
  }

  private void writeCrashLog( Throwable ex ) {
    String message;
    StringWriter buffer = new StringWriter();
    PrintWriter writer = new PrintWriter( buffer );
    ex.printStackTrace( writer );
    // Each nested cause is printed in turn until getCause returns null.
    for( Throwable cause = ex.getCause(); cause != null; cause = cause.getCause() ) {
      cause.printStackTrace( writer );
    }
    message = buffer.toString();
    writer.close();
    logger.error( message );
    try {
      String state = Environment.getExternalStorageState();
      // Without mounted external storage, or when getExternalCacheDir returns null, the trace goes
      // only to the log.
      if( state.equals( Environment.MEDIA_MOUNTED ) ) {
        File crashDirectory = application.getApplicationContext().getExternalCacheDir();
        if( crashDirectory != null ) {
          crashDirectory = FileUtils.getFile( crashDirectory, "crash" );
          crashDirectory.mkdirs();
          File crashLog = FileUtils.getFile( crashDirectory, "crash.log" );
          // Each crash replaces the contents of crash/crash.log, so only the latest trace is kept.
          FileUtils.writeStringToFile( crashLog, message );
        }
      }
    } catch( IOException e ) {
      logger.warn( e );
    }
  }

}
