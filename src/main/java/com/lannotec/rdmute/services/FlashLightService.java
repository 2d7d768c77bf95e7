/*
 * Blinks the camera flash over and over while the service runs. Each start command queues a
 * message on a background handler thread. The handler turns the torch on and straight off, then
 * posts itself again 1.5 seconds later, as long as the device reports a camera flash. Newer
 * releases use CameraManager torch mode on the first listed camera id, while older ones open the
 * legacy Camera, set torch mode, run a preview and release it on each blink. The chain of messages
 * ends when onDestroy quits the looper or a blink fails in a way that returns early.
 */
package com.lannotec.rdmute.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;

import com.lannotec.rdmute.helper.Constants;
import com.lannotec.rdmute.helper.Helper;

public class FlashLightService extends Service {

    //region VARIABLES
    private static String TAG = "FLASH HELPER";


    private Looper mServiceLooper;
    private Context mContext;
    private ServiceHandler mServiceHandler;

    private Camera cam;
    private Camera.Parameters cParams;
    private CameraManager camMan;
    //endregion

    //region METHODS
    public static boolean isFlashLedEnabled(Context context) {
        // Defaults to off when the setting was never saved.
        return Helper.getPrefBoolean(context, Constants.PREF_NAME_USE_LED_FLASH, false);
    }
    //endregion

    //region OVERRIDE METHODS
    @Override
    public void onCreate() {
        mContext = this;
        // Blinks run on their own background-priority thread, so camera calls stay off the main
        // thread.
        HandlerThread thread = new HandlerThread("RdmuteFlashLightService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        // The handler is bound to this thread's looper, so every blink and re-post runs in order
        // on that thread.
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // arg1 carries the start id, which is only copied onto each re-posted message.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {

        // quitSafely still runs messages that are already due but drops later delayed ones, so the
        // pending next blink never fires.
        mServiceLooper.quitSafely();
    }
    //endregion

    //region HANDLERS
    private final class ServiceHandler extends Handler {
        private ServiceHandler(Looper looper) {
            super(looper);
        }

        // Camera class is deprecated but still used for the torch on older android versions
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {

            if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                // Use torch mode of CameraManager above Marshmallow, Camera class otherwise
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    try {
                        if (camMan == null) {
                            camMan = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
                        }
                        // Index 0 is the first camera the system reports; an empty list throws
                        // here and the catch skips this blink, but the next one is still
                        // scheduled.
                        String cameraId = camMan.getCameraIdList()[0];
                        camMan.setTorchMode(cameraId, true);
                        // Switching off right after switching on gives one short flash per
                        // message.
                        camMan.setTorchMode(cameraId, false);
                    } catch (Exception e) {
                        // Flash light errors are ignored
                    }
                } else {
                    try {
                        cam = Camera.open();
                    } catch (Exception e) {
                        // Returning here skips the re-post below, so a camera that cannot be
                        // opened stops the blinking for good.
                        return;
                    }
                    cParams = cam.getParameters();
                    cParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    cam.setParameters(cParams);
                    cam.startPreview();

                    cam.stopPreview();
                    // The camera is released after every blink, so each later blink must open it
                    // again.
                    cam.release();
                }
                // Blink again after a delay until the service is destroyed
                Message callMsg = mServiceHandler.obtainMessage();
                callMsg.arg1 = msg.arg1;
                // 1000 * 3 / 2 gives 1500 ms between blinks.
                mServiceHandler.sendMessageDelayed(callMsg, DateUtils.SECOND_IN_MILLIS * 3 / 2);
            }
        }
    }
    //endregion
}
