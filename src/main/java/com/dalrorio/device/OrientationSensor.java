/*
 * Turns accelerometer and magnetometer readings into a compass azimuth in degrees and reports it
 * to one OrientationListener. start() registers both sensors through the filter and stores the
 * listener, threshold and inverted flag. Each sensor event passes through FusionOrientationFilter,
 * which builds a rotation matrix from the latest gravity and magnetic vectors and returns the
 * azimuth. The filter returns the previous azimuth when the matrix cannot be built or the tilt
 * lock is on. The listener hears an azimuth only when it moves more than threshold from the last
 * one reported. stop() unregisters the sensors and clears the listener.
 */
package com.dalrorio.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class OrientationSensor {

    public interface OrientationListener {
        void onAzimuthChanged(float azimuth);

        void onAccuracyChanged(int accuracy);
    }

    /**
     * whether to keep the last azimuth while the device is tilted steeply
     */
    private boolean autoTilt = true;

    /**
     * Stays -1 until the first magnetic event and is never reset, so accuracy taken from an event
     * is reported once per object; later changes arrive through onAccuracyChanged.
     */
    private int lastAccuracy=-1;

    /**
     * The smallest change, in degrees, that is passed on to the listener.
     */
    private float threshold;
    private OrientationFilter filter = new FusionOrientationFilter();
    private OrientationListener listener;
    private TiltLock tiltLock = new TiltLock();

    private SensorEventListener sensorListener = new SensorEventListener() {

        // Starts at 0, so the first azimuth is reported only if it differs from 0 by more than
        // threshold.
        float lastAngle;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.d("Ori","Acc:" + sensor.getType() + " acc" + accuracy);
            if(sensor.getType()!=Sensor.TYPE_MAGNETIC_FIELD){
                return;
            }
            listener.onAccuracyChanged(accuracy);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && lastAccuracy==-1) {
                listener.onAccuracyChanged(event.accuracy);
                lastAccuracy = event.accuracy;
            }
            float angle = filter.filter(event);
            // getOrientation returns -180 to 180; this turns the angle by +90 and wraps it back
            // into range, so 120 becomes -150 and -30 becomes 60.
            if (inverted) {
                if (angle > 90 && angle < 180) {
                    angle = angle - 270;
                } else {
                    angle = angle + 90;
                }
            }

            // The difference does not wrap around, so a move from 179 to -179 counts as 358
            // degrees, not 2.
            if (Math.abs(angle - lastAngle) > threshold) {
                lastAngle = angle;
                listener.onAzimuthChanged(angle);
            }
        }
    };
    private boolean inverted;

    /**
     * Unregisters before clearing the listener, and unlocks the tilt lock so the next start begins
     * unlocked.
     */
    public void stop(Context context) {
        SensorManager sm = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        filter.unregister(sm);
        listener = null;
        tiltLock.unlock();
    }

    public void start(Context context, OrientationListener listener,
                      float threshold, boolean inverted) {
        // Throws before anything is registered. If either sensor is missing, register returns
        // without subscribing and no events arrive.
        if (listener == null) {
            throw new NullPointerException(
                    "OrientationChangedListener can't be null");
        }
        SensorManager sm = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        filter.register(sm);
        this.listener = listener;
        this.threshold = threshold;
        this.inverted = inverted;
    }

    /**
     * The locked flag carries the tilt state from one filter call to the next.
     */
    private static class TiltLock {

        boolean locked = false;

        void unlock() {
            locked = false;
        }
    }

    private class FusionOrientationFilter implements OrientationFilter {
        /**
         * They hold the latest reading from each sensor. Until both sensors have reported, the
         * rotation matrix cannot be built and the last azimuth, initially 0, is returned.
         */
        float[] gravity = new float[3];
        float[] geomagnetic = new float[3];

        float azimuth;

        @Override
        public float filter(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                gravity = event.values;

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
                geomagnetic = event.values;

            float R[] = new float[9];

            // Builds a 3x3 rotation matrix; the inclination matrix is not needed, so null is
            // passed.
            boolean success = SensorManager.getRotationMatrix(R, null, gravity,
                    geomagnetic);
            if (!success) {
                Log.d("Accuracy","matrix fails");
                return azimuth; // last valid azimuth
            }

            float orientation[] = new float[3];

            // Fills radians: index 0 is azimuth, 1 is pitch, 2 is roll.
            SensorManager.getOrientation(R, orientation);
            if (autoTilt) {
                float pitch = (float) Math.toDegrees(orientation[1]);
                float roll = (float) Math.toDegrees(orientation[2]);


                // Uses hysteresis: pitch 85 locks, pitch 70 stays locked, and pitch 50 with roll
                // 10 unlocks, because unlocking needs |pitch| under 60 and |roll| under 120.
                if (Math.abs(pitch) > 80) {
                    tiltLock.locked = true;
                } else if (tiltLock.locked && Math.abs(roll) < 120 && Math.abs(pitch) < 60) {
                    tiltLock.locked = false;
                }

                if (tiltLock.locked) {
                    return azimuth; // last valid azimuth
                } else {
                    return azimuth = (float) Math.toDegrees(orientation[0]);
                }
            } else {
                return azimuth = (float) Math.toDegrees(orientation[0]);
            }
        }

        @Override
        public void register(SensorManager sm) {
            accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

            // both sensors are needed
            if (accelerometer == null || magnetometer == null)
                return;

            // The same listener receives both sensors, and filter() tells them apart by sensor
            // type.
            sm.registerListener(sensorListener, accelerometer,
                    SensorManager.SENSOR_DELAY_NORMAL);
            sm.registerListener(sensorListener, magnetometer,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }

        @Override
        public void unregister(SensorManager sm) {
            // Mirrors the check in register, so nothing is unregistered when the sensors were
            // never registered.
            if (accelerometer == null || magnetometer == null)
                return;
            sm.unregisterListener(sensorListener, accelerometer);
            sm.unregisterListener(sensorListener, magnetometer);
        }

        private Sensor accelerometer;
        private Sensor magnetometer;
    }

    private interface OrientationFilter {
        float filter(SensorEvent event);

        public void register(SensorManager sm);

        public void unregister(SensorManager sm);
    }
}
