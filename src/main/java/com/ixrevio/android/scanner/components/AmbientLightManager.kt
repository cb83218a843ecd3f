package com.ixrevio.android.scanner.components

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import com.ixrevio.android.scanner.camera.CameraManager

/**
 * While the scanner runs, switches the camera's torch on in the dark and off again in good light,
 * on devices with a light sensor.
 */
class AmbientLightManager(private val context: Context) : SensorEventListener {

    private var cameraManager: CameraManager? = null
    private var lightSensor: Sensor? = null

    fun start(cameraManager: CameraManager?) {
        this.cameraManager = cameraManager
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager? ?: return
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)?.also {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    fun stop() {
        if (lightSensor != null) {
            (context.getSystemService(Context.SENSOR_SERVICE) as SensorManager).unregisterListener(this)
            lightSensor = null
        }
        cameraManager = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        val lux = event.values[0]
        // Between the two levels the torch stays as it is, so it does not flicker.
        if (lux <= TOO_DARK_LUX) {
            cameraManager?.setTorch(true)
        } else if (lux >= BRIGHT_ENOUGH_LUX) {
            cameraManager?.setTorch(false)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    companion object {
        private const val TOO_DARK_LUX = 45.0f
        private const val BRIGHT_ENOUGH_LUX = 450.0f
    }
}
