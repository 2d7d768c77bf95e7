/*
 * Detects a gesture from the accelerometer, magnetic field and proximity sensors. The phone must
 * first lie roughly flat and face up, and then something must come near the proximity sensor.
 * Orientation is only computed once both the accelerometer and the magnetometer have delivered a
 * reading. When the gesture completes, the service posts a mute request on EventBus under the
 * Jedi-mode provider and stops listening. Destroying the service unregisters the listeners and
 * posts the matching unmute request.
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

public class RdMuteJediModeService extends Service implements SensorEventListener {

    //region VARIABLES
    private String TAG = "JEDI MODE SERVICE";

    private Context mContext;
    private SensorManager mSensorManager;
    private Sensor mSensorA;
    private Sensor mSensorM;
    private Sensor mProximity;
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private float[] mR = new float[9];
    private float[] mOrientation = new float[3];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;

    /**
     * Gesture state, static and so shared by every instance: onCreate sets it to 0, and it becomes
     * 2 once a face-up position has been seen.
     */
    private static int phoneFacedStatus;
    /**
     * Holds the first proximity reading as a reference; 0 means no reference has been taken yet.
     */
    private float maxValue = 0;
    //endregion

    //region OVERRIDE METHODS
    @Override
    public void onCreate() {
        super.onCreate();
        phoneFacedStatus = 0;
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mSensorA = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorM = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // All three sensors report to the same onSensorChanged, which tells them apart by
        // comparing event.sensor.
        mSensorManager.registerListener(this, mSensorA, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mSensorM, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();
        mSensorManager.unregisterListener(this);
        // The mute service only honours this unmute if the Jedi provider did the mute or no
        // provider is recorded.
        EventBus.getDefault().post(new SensorMessage(this, Constants.MUTE_PROVIDER_JEDI_MODE, false));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == mSensorA) {
            // Readings are kept in separate arrays because the two sensors arrive in separate
            // events and orientation needs the latest of both.
            System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
            mLastAccelerometerSet = true;
        } else if (event.sensor == mSensorM) {
            System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
            mLastMagnetometerSet = true;
        }

        if (mLastAccelerometerSet && mLastMagnetometerSet) {
            // Passing null skips the inclination matrix; mOrientation then holds azimuth, pitch
            // and roll in radians.
            SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
            SensorManager.getOrientation(mR, mOrientation);

            // Index 2 is roll and index 1 is pitch; limits of 0.6 and 0.7 radians (about 34 and 40
            // degrees) accept only a nearly flat, face-up device.
            if ((mOrientation[2] > -0.6 && mOrientation[2] < 0.6)
                    && (mOrientation[1] > -0.7 && mOrientation[1] < 0.7)
                    && (phoneFacedStatus == 0 || phoneFacedStatus == 1)) {
                Log.i(TAG, TAG + ": DEVICE FACE LOOKING UP!");
                // Only onCreate resets this, so tilting the phone afterwards still allows the
                // proximity step to mute.
                phoneFacedStatus = 2;
            }
        }
        if (event.sensor == mProximity) {
            float distance = event.values[0];
            float maxRange = mProximity.getMaximumRange();
            // First reading is taken as reference, mute when something comes close afterwards
            if (maxValue > 0) {
                // Example: with a maximum range of 5 cm, any reading under 2.5 cm counts as near.
                if (distance < maxRange / 2 && phoneFacedStatus == 2) {
                    EventBus.getDefault().post(new SensorMessage(this, Constants.MUTE_PROVIDER_JEDI_MODE, true));
                    // Unregistering stops all three sensors, so each run of the service posts at
                    // most one mute.
                    mSensorManager.unregisterListener(this);
                }
            } else {
                // A first reading of 0 leaves maxValue at 0, so the next reading becomes the
                // reference instead.
                maxValue = distance;
            }
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    //endregion
}
