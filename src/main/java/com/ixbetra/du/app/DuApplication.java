/*
 * Holds the process-wide state of the app. On create, it installs the crash handler, starts
 * periodic location fixes and initialises the database, session, notifier, prefs and chat
 * singletons. It starts the background service only when a user exists. Each network location fix
 * is saved to PrefsStore and passed to every registered LocationCallback. When a fix is more than
 * 1 km from the stored point, a ReportTask also sends it to the server. onTerminate releases the
 * same pieces and then kills the process.
 */
package com.ixbetra.du.app;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ixbetra.du.chat.ChatManager;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.RegisterInfo;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.db.DatabaseHelper;
import com.ixbetra.du.db.RegionDatabase;
import com.ixbetra.du.image.ImageCache;
import com.ixbetra.du.log.Logger;
import com.ixbetra.du.message.MessageNotifier;
import com.ixbetra.du.pinyin.MiscUtils;
import com.ixbetra.du.pinyin.PrefsStore;
import com.ixbetra.du.service.DuService;
import com.umeng.analytics.StatisticsAgent;

import java.util.ArrayList;
import java.util.List;

public class DuApplication extends Application {

  private static final Logger logger = Logger.forClass( DuApplication.class );

  private LocationClient locationClient;
  private LocationReceiver locationReceiver;
  private List<LocationCallback> locationListeners;

  private ReportTask reportTask;

  private ImageCache imageCache;

  public ImageCache getImageCache() {
    if( imageCache == null ){
      // Created lazily, so onLowMemory checks for null before clearing it.
      imageCache = ImageCache.create( this.getApplicationContext(), "Images", 4 );
    }
    return imageCache;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    logger.debug( "onCreate." );

    // Set first so static access works during the rest of setup; it is cleared again in
    // onTerminate.
    instance = this;

    // Built here on the main thread, so the crash handler's owner thread and Handler are the main
    // thread's.
    Thread.setDefaultUncaughtExceptionHandler( new CrashHandler( this ) );

    // The list must exist before start(), because fixes are delivered to it.
    locationListeners = new ArrayList<LocationCallback>();
    locationReceiver = new LocationReceiver();
    locationClient = new LocationClient( this );
    locationClient.setAK( "YOUR_BAIDU_LOCATION_AK" );
    locationClient.registerLocationListener( locationReceiver );
    // Options are applied before start() so the first request already uses them.
    initLocationOption();
    locationClient.start();

    RegionDatabase.init( this.getApplicationContext() );
    DatabaseHelper.init( this.getApplicationContext() );
    UserSession.create();
    MessageNotifier.init();
    PrefsStore.init( this.getApplicationContext() );
    ChatManager.init();
    StatisticsAgent.init( this );

    // getUserOrDefault may return null, and then no service is started.
    User user = UserSession.getInstance().getUserOrDefault();
    if( user != null ) {
      startService( new Intent( this, DuService.class ) );
    }
  }


  @Override
  public void onLowMemory() {
    if (imageCache != null)
      imageCache.clearMemory();
    super.onLowMemory();
  }

  @Override
  public void onTerminate() {
    // Also reached from CrashHandler after a crash; it never returns normally because the process
    // is killed at the end.
    super.onTerminate();
    logger.debug( "onTerminate." );

    RegisterInfo.release();

    // The report is cancelled before UserSession and PrefsStore, which the task reads, are
    // released.
    cancelReport();

    ChatManager.release();
    PrefsStore.clear();
    MessageNotifier.release();
    UserSession.release();
    DatabaseHelper.release();
    RegionDatabase.release();

    locationListeners.clear();
    locationClient.stop();
    locationClient.setLocOption( null );
    locationClient.unRegisterLocationListener( locationReceiver );

    // instance is cleared only after the activities are finished, so they can still reach it while
    // closing.
    AppManager.getInstance().finishAllActivities();

    instance = null;

    StatisticsAgent.onKillProcess( this );
    Process.killProcess( Process.myPid() );

    System.exit( 0 );
  }

  /**
   * Stopping and starting the client requests a fresh fix with the options already set.
   */
  public void relocate() {
    logger.debug( "reLocate." );
    locationClient.stop();
    locationClient.start();
  }

  private void initLocationOption() {
    LocationClientOption option = new LocationClientOption();
    option.setCoorType( "bd09ll" );
    // 900000 ms gives one automatic fix every fifteen minutes.
    option.setScanSpan( 900000 );
    option.setPriority( LocationClientOption.NetWorkFirst );
    option.setPoiNumber( 5 );
    option.disableCache( true );
    locationClient.setLocOption( option );
  }

  private void reportLocation() {
    logger.debug( "reportLocation" );
    // Any running report is cancelled first, so at most one ReportTask is live.
    cancelReport();
    reportTask = new ReportTask();
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
      // From Honeycomb on, plain execute() runs tasks one after another, so the thread pool is
      // chosen explicitly.
      reportTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    } else {
      reportTask.execute();
    }
  }
  
  private void cancelReport() {
    if( reportTask != null ) {
      reportTask.cancel( true );
      reportTask = null;
    }
  }

  public void addListener( LocationCallback listener ) {
    // A listener added twice is kept once, so it is notified once per fix.
    if( !locationListeners.contains( listener ) ) {
      locationListeners.add( listener );
    }
  }

  public void removeListener( LocationCallback listener ) {
    if( locationListeners.contains( listener ) ) {
      locationListeners.remove( listener );
    }
  }

  private void notifyLocation( double latitude, double longitude ) {
    for( LocationCallback listener : locationListeners ) {
      // Null entries are skipped rather than stopping delivery to the rest.
      if( listener != null ) {
        listener.onLocationChanged( latitude, longitude );
      }
    }
  }

  public class LocationReceiver implements BDLocationListener {
  
    @Override
    public void onReceiveLocation( BDLocation location ) {
      handleLocation( location );
    }
  
    @Override
    public void onReceivePoi( BDLocation location ) {
      handleLocation( location );
    }
  
    private void handleLocation( BDLocation location ) {
      // When a fix fails or is not a network fix, listeners still get a call, with -1 for both
      // coordinates.
      double latitude = -1d;
      double longitude = -1d;
      if( location != null && location.getLocType() == BDLocation.TypeNetWorkLocation ) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        logger.debug( "onReceive. latitude={}, longitude={}", latitude, longitude );
        reportIfMoved( latitude, longitude );
        // Saved after reportIfMoved, so the distance check compares against the previous stored
        // point.
        PrefsStore.getInstance().setLocation( latitude, longitude );
      } else {
        logger.warn( "onReceive. receive location failed." );
      }
      notifyLocation( latitude, longitude );
    }
  
    // Reports the new location when it lies more than 1 km away from the stored one.
    private void reportIfMoved( double latitude, double longitude ) {
      double oldLatitude = PrefsStore.getInstance().getLatitude();
      double oldLongitude = PrefsStore.getInstance().getLongitude();
      // A non-positive stored value means there is no earlier position, so the first fix is never
      // reported. For example, with old 39.90,116.40 and new 39.92,116.40, the gap is about 2.2 km
      // and a report is sent.
      if( oldLatitude > 0 && oldLongitude > 0 ) {
        double valueInKm = MiscUtils.calculateDistance( 
            oldLatitude, oldLongitude, latitude, longitude );
        if( valueInKm > 1d ) {
          // ReportTask sends the stored position, so the new fix is stored first.
          PrefsStore.getInstance().setLocation( latitude, longitude );
          reportLocation();
        }
      }
    }

  }

  public interface LocationCallback {

    void onLocationChanged( double latitude, double longitude );
    
  }

  /**
   * Non-null only between onCreate and onTerminate.
   */
  public static DuApplication instance;

}
