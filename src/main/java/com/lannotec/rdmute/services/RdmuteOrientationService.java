/*
 * Watches the accelerometer and magnetometer, turns their latest readings into pitch and roll
 * angles, and posts an orientation mute on the event bus when the device turns face down and an
 * unmute when it turns face up. Sensor callbacks store each reading, and once both kinds have
 * arrived every later callback recomputes the orientation. A three-state status makes each
 * transition post once rather than on every reading, and stopping the service posts an unmute.
 */
package com.lannotec.rdmute.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lannotec.rdmute.helper.Constants;
import com.lannotec.rdmute.messages.SensorMessage;

import org.greenrobot.eventbus.EventBus;

public class RdmuteOrientationService extends Service implements SensorEventListener {

    private SensorManager mSensorManager;
    private Sensor mSensorA;
    private Sensor mSensorM;

    /**
     * Latest raw values of each sensor; the flags below stay false until that sensor first
     * reports, so orientation is never computed from the zero-filled starting arrays.
     */
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;

    /**
     * mR holds the 3x3 rotation matrix and mOrientation the azimuth, pitch and roll in radians,
     * both rewritten on each computation.
     */
    private float[] mR = new float[9];
    private float[] mOrientation = new float[3];

    private Context mContext;
    private String TAG = "ORIENTATION SERVICE";

    // 0 = unknown, 1 = faced down, 2 = faced up
    private static int phoneFacedStatus;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        mContext = getApplicationContext();

        // Reset here because the field is static and keeps its value across service instances, so
        // a new instance reports whichever side it first detects.
        phoneFacedStatus = 0;

        mLastAccelerometerSet = false;
        mLastMagnetometerSet = false;

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        mSensorA = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorM = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Both sensors report to this same listener; onSensorChanged tells them apart by comparing
        // event.sensor.
        mSensorManager.registerListener(this, mSensorA, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mSensorM, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after killing it, which reruns
        // onCreate and registers the listener again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mSensorManager.unregisterListener(this, mSensorA);
        mSensorManager.unregisterListener(this, mSensorM);

        // Unmutes on stop so a face-down mute does not outlast the service.
        EventBus.getDefault().post(new SensorMessage(mContext, Constants.MUTE_PROVIDER_ORIENTATION, false));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == mSensorA) {
            // Copies into the service's own array so the reading is kept after this callback
            // returns.
            System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
            mLastAccelerometerSet = true;
        } else if (event.sensor == mSensorM) {
            System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
            mLastMagnetometerSet = true;
        }


        if (mLastAccelerometerSet && mLastMagnetometerSet) {
            SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
            SensorManager.getOrientation(mR, mOrientation);

            // Face down needs roll near ±π (magnitude between 3.1 and 3.2) and a nonzero pitch
            // within 0.45 rad of level, and fires only from unknown or face up; e.g. roll -3.13,
            // pitch 0.2, status 2 posts mute and sets status 1.
            if (((mOrientation[2] > 3.1 && mOrientation[2] < 3.2) || (mOrientation[2] < -3.1 && mOrientation[2] > -3.2)) &&
                    ((mOrientation[1] > 0.0 && mOrientation[1] < 0.45) || (mOrientation[1] < -0.0 && mOrientation[1] > -0.45)) &&
                    (phoneFacedStatus == 0 || phoneFacedStatus == 2)) {

                Log.i(TAG, TAG + ": DEVICE FACED DOWN!");

                phoneFacedStatus = 1;
                EventBus.getDefault().post(new SensorMessage(mContext, Constants.MUTE_PROVIDER_ORIENTATION, true));
            }

            // Face up is any roll strictly between -1.0 and 1.0 rad; e.g. roll 0.1 with status 1
            // posts unmute once and sets status 2, while a roll of 2.0 changes nothing.
            if (((mOrientation[2] < 1.0 && mOrientation[2] > -1.0) || (mOrientation[2] > -1.0 && mOrientation[2] < 1.0)) &&
                    (phoneFacedStatus == 0 || phoneFacedStatus == 1)) {
                Log.i(TAG, TAG + ": DEVICE FACED UP!");

                phoneFacedStatus = 2;
                EventBus.getDefault().post(new SensorMessage(mContext, Constants.MUTE_PROVIDER_ORIENTATION, false));

            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
