/*
 * Sets up process-wide state when the app starts. It fills the AppConfig singleton with the
 * application context and channel name, turns on StatApi debug mode, and installs a default
 * handler that shows an "Error Exit" toast for about a second before ending the process on any
 * uncaught exception.
 */
package com.melnetor.filtercollage;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import com.melnetor.stat.StatApi;
import com.melnetor.util.CompatibilityUtil;
import com.melnetor.util.ToastUtil;

public class MainApplication extends Application {
    public static final String TAG = "MainApplication";
    private MainExceptionHandler mExpHandler = null;

    @Override
    public void onCreate() {
        super.onCreate();
        StatApi.setDebugMode(true);
        // Stored in the singleton here so activities and utilities can reach the context through
        // AppConfig.
        AppConfig.getInstance().appContext = getApplicationContext();
        AppConfig.getInstance().channelName = CompatibilityUtil.getUMengChannel(this);
        mExpHandler = new MainExceptionHandler(getApplicationContext());
        // Replaces the default handler for every thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(mExpHandler);
    }
    
    static class MainExceptionHandler implements Thread.UncaughtExceptionHandler{
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            handleException(ex);
            // Exits with a nonzero status once the toast has had its second to appear.
            System.exit(1);
        }
        
        private void handleException(Throwable ex) { 
            Thread thread = new Thread(){
                @Override
                public void run() {
                    // A toast needs a Looper on its thread; the crashing thread may not have a
                    // usable one, so a fresh thread prepares its own and loops to keep the toast
                    // alive.
                    Looper.prepare();
                    ToastUtil.showToast(mContext, Toast.LENGTH_LONG, "Error Exit");
                    Looper.loop();
                }
            };
            thread.start();
            try {
                // Blocks the crashing thread for one second so the toast can show before
                // System.exit.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        Context mContext = null;
        public MainExceptionHandler(Context context){
            mContext = context;
        }
    }

}
