/*
 * Sets up process-wide state for the app and exposes it through static accessors. When the class
 * loads, it registers a keystore security provider and loads the native bridge library. The
 * constructor records the instance. onCreate then captures the application context, which the
 * preference store and VPN store need, so most getters return null until it has run. It schedules
 * background jobs, creates the VPN profile store and starts watching connectivity changes through
 * both a broadcast receiver and a network callback.
 */
package com.eltator.sase;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.NetworkChangeMonitor;
import com.eltator.sase.utils.PreferenceStore;
import com.eltator.sase.utils.SaseJobScheduler;

import h3.VpnProfileStore;

import java.security.Security;

import org.strongswan.android.security.LocalCertificateKeyStoreProvider;

import receivers.NetworkChangeReceiver;

public class SaseApplication extends Application{
     private static Context appContext;
     private static SharedPreferences appPreferences;
     private static VpnProfileStore vpnManager;
     private static SaseApplication instance;
     private static PreferenceStore preferenceStore;

     /**
      * Runs once per process at class load, before onCreate, so the provider and native code are
      * ready before any activity or service needs them.
      */
     static
     {
          Security.addProvider(new LocalCertificateKeyStoreProvider());
          System.loadLibrary("androidbridge");
     }
     /**
      * The platform constructs the Application before any component, so getInstance returns this
      * object afterward and null before.
      */
     public SaseApplication() {
          instance = this;
     }
     public static SaseApplication getInstance() {
          return getApplicationInstance();
     }
     private static SaseApplication getApplicationInstance() {
          return instance;
     }

     /**
      * Null until onCreate assigns it.
      */
     public static Context getAppContext() { return appContext;}

     public static VpnProfileStore getVpnManager() {
          return vpnManager;
     }
     public static SharedPreferences getAppPreferences() {
          return appPreferences;
     }
     /**
      * Builds the store on demand only if onCreate has not built one yet; onCreate always replaces
      * any earlier instance with a fresh one.
      */
     public static PreferenceStore getPreferenceStore() {
          if (preferenceStore == null) {
               preferenceStore = new PreferenceStore(appContext);
          }
          return preferenceStore;
     }
     /**
      * Each call replaces the previous store, so callers holding the old reference keep a separate
      * object.
      */
     public static void initVpnManager() {
          vpnManager = new VpnProfileStore(appContext, null);
     }
     /**
      * Reports false while initVpnManager has not yet run.
      */
     public static boolean isVpnConnected() {
          return vpnManager != null && vpnManager.isActive();
     }
     public static void setAppPreferences(SharedPreferences appPreferences) {
          SaseApplication.appPreferences = appPreferences;
     }
     @Override
     public void onCreate() {
          super.onCreate();
          appContext = getApplicationContext();

          // Schedule the daily jobs only once, on the first launch
          preferenceStore = new PreferenceStore(appContext);
          // A missing key returns the supplied default, which fails the "true" check, so the first
          // launch takes this branch.
          String dailyJobScheduled = preferenceStore.getString("daily_job_scheduled","");
          if (!dailyJobScheduled.equalsIgnoreCase("true")) {
               AppLogger.debug("SaseApplication", "Preference DAILY_JOB_SCHEDULED true");
               // The flag is saved before scheduling, so the two jobs below are requested at most
               // once per installation, even if scheduling later fails.
               preferenceStore.put("daily_job_scheduled", "true");
               SaseJobScheduler.schedulePruningJob(appContext);
               SaseJobScheduler.scheduleEipUpdateJob(appContext);
          }
          // Outside the flag check, so the export-log job is requested on every launch.
          SaseJobScheduler.scheduleExportLogJob(appContext);

          // Must follow the appContext assignment, because the store is built from that context.
          initVpnManager();
          // Register receiver for network connectivity changes
          IntentFilter filter = new IntentFilter();
          filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
          // Registered on the application, so the receiver lives for the whole process and is
          // never unregistered here.
          registerReceiver(new NetworkChangeReceiver(), filter);
          // Start monitoring network changes
          new NetworkChangeMonitor(this.getApplicationContext()).registerCallback();
     }
}
