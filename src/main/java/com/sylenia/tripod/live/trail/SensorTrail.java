/*
 * Wraps the system sensor service as a process-wide singleton that runs one sensor at a time.
 * Callers choose a type with setSensor, then startTest registers a listener on that type's default
 * sensor and stopTest unregisters it. Readings are forwarded to the SensorResultListener given to
 * setSensor.
 */
package com.sylenia.tripod.live.trail;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class SensorTrail {
    /**
     * Created on the first getInstance call and then reused. Later calls ignore their Context, and
     * creation is not synchronized.
     */
    private static SensorTrail trail;
    private SensorManager sensorManager;
    private Sensor defaultSensor;
    private Context mContext;
    private List<Sensor> deviceSensors;
    private TlSensorEventListener eventListener;
    private SensorResultListener resultListener;

    private SensorTrail(Context context) {
        this.mContext = context;
        sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // Snapshot taken once at construction; getAllSensors returns this same list.
        deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);

    }

    public static SensorTrail getInstance(Context context) {
        if (trail == null)
            trail = new SensorTrail(context);
        return trail;
    }

    public List<Sensor> getAllSensors() {
        return deviceSensors;
    }

    /**
     * Only the type of selectedSensor is used, so the default sensor of that type may be a
     * different object. When no default exists it throws, and the previous listener is kept.
     */
    public void setSensor(Sensor selectedSensor, SensorResultListener sensorListener) {
        defaultSensor = sensorManager.getDefaultSensor(selectedSensor.getType());
        if (defaultSensor == null)
            throw new RuntimeException("Default Sensor for this type not available");
        resultListener = sensorListener;
    }

    /**
     * Requires setSensor first. Each call registers a new event listener while stopTest
     * unregisters only the latest one, so each start must be paired with a stop.
     */
    public void startTest() {
        if (defaultSensor == null)
            throw new RuntimeException("Default Sensor for this type not available");

        if (defaultSensor != null) {
            eventListener = new TlSensorEventListener();
            sensorManager.registerListener(eventListener, defaultSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stopTest() {
        sensorManager.unregisterListener(eventListener);
    }

    public interface SensorResultListener {
        void onSensorEvent(SensorEvent event);
    }

    private class TlSensorEventListener implements SensorEventListener {

        /**
         * Readings arrive at the normal sensor delay and are dropped while no result listener is
         * set.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (resultListener != null)
                resultListener.onSensorEvent(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    }
}
