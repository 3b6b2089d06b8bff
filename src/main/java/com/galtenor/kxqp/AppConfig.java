/*
 * Reads two settings from the app's manifest meta-data and starts or stops the background services
 * that run beside the screens. init loads the settings and then starts the services. startServices
 * also loads the settings itself, so a caller that never reaches init still sees the shipped
 * values. The static fields keep their compiled-in defaults whenever a key is absent or the
 * package lookup fails. stopServices does nothing until startServices has recorded a context.
 */
package com.galtenor.kxqp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * The game center's configuration and the background work that runs beside the screens. The
 * settings ship with the app as meta-data ("adapter_class", "single_list_mode"); without them the
 * grid uses AppShortcutGridAdapter and shows two lists.
 */
public class AppConfig {
    private static String adapterClassName = "com.galtenor.kxqp.platform.AppShortcutGridAdapter";
    private static boolean singleListMode = false;
    /**
     * An application context kept by startServices, so that stopServices can still run after the
     * starting activity is gone without holding on to that activity.
     */
    private static Context servicesContext = null;

    private static void load(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                // A key missing from the bundle returns the current value, so each default
                // survives when the meta-data sets only one of the two keys.
                adapterClassName = metaData.getString("adapter_class", adapterClassName);
                singleListMode = metaData.getBoolean("single_list_mode", singleListMode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("AppConfig", "load e=" + e);
        }
    }

    public static void init(Activity activity) {
        load(activity);
        startServices(activity);
    }

    /**
     * Starts StaticsService (the uninstall-feedback observer) and the first notification check.
     */
    public static void startServices(Context context) {
        load(context);
        servicesContext = context.getApplicationContext();
        context.startService(new Intent(context, StaticsService.class));
        // The check request is named only by an action built from the package name, and setPackage
        // keeps it to this app's own services.
        Intent check = new Intent(context.getPackageName() + ".action.NSTSCHECK");
        check.setPackage(context.getPackageName());
        context.startService(check);
        Log.d("AppConfig", "startServices");
    }

    /**
     * Stops StaticsService. The notification check is a single request whose host, KXQPService,
     * also runs the downloads, so it is left running.
     */
    public static void stopServices() {
        if (servicesContext != null) {
            servicesContext.stopService(new Intent(servicesContext, StaticsService.class));
            // Clearing the context makes a second stopServices call, or one made before any start,
            // a no-op.
            servicesContext = null;
            Log.d("AppConfig", "stopServices");
        }
    }

    public static String getAdapterClassName() {
        return adapterClassName;
    }

    public static boolean isSingleListMode() {
        return singleListMode;
    }
}
