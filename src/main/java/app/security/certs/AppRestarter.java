/*
 * Restarts the running app by scheduling its own launch intent through AlarmManager and then
 * ending the process. A null context, package manager or launch intent stops the attempt with a
 * warning, and any exception is caught, so a failed restart leaves the app running.
 */
package app.security.certs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class AppRestarter implements CertificateStore{

    private static final String TAG = AppRestarter.class.getSimpleName();

    public static void restartApp(Context appCtx){
        try {
            if(appCtx != null){
                PackageManager packageManager = appCtx.getPackageManager();
                if(packageManager != null){
                    Intent restartIntent = packageManager.getLaunchIntentForPackage(appCtx.getPackageName());
                    if(restartIntent != null){
                        // CLEAR_TASK together with NEW_TASK makes the relaunched activity start in
                        // a fresh task rather than on top of any surviving activities.
                        restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);

                        int restartKey = 223344; // Arbitrary
                        PendingIntent intent = PendingIntent.getActivity(appCtx, restartKey, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) appCtx.getSystemService(Context.ALARM_SERVICE);
                        // The alarm fires 100 ms from now, after System.exit has ended this
                        // process, so the relaunch comes from AlarmManager.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, intent);
                        System.exit(0);
                    }else{
                        Logger.warn(TAG, "Was not able to restart application, restartIntent null");
                    }
                }else{
                    Logger.warn(TAG, "Was not able to restart application, PackageManager null");
                }
            }else{
                Logger.warn(TAG, "Was not able to restart application, Context null");
            }
        } catch (Exception ex) {
            Logger.warn(TAG,"Was not able to restart application");
        }
    }

}
