package app.tutorial;

import android.hardware.SensorEvent;

public abstract class ProximityUtils {

    /**
     * event.values must hold at least one reading.
     */
    public static boolean isNear(SensorEvent event) {
        float value = event.values[0];
        float maxRange = event.sensor.getMaximumRange();

        // Near when the reading is below the sensor's maximum range, capped at 4.001
        if (maxRange <= 4.001f) {
            return value < maxRange;
        }
        else {
            return value < 4.001f;
        }
    }

}
