/*
 * Carries a media path and a UVCDevice between EventBus publishers and subscribers. Construction
 * logs both values, and setInfo replaces both at once.
 */
package io.qualetor.otgcamera.event

import android.util.Log
import io.qualetor.otgcamera.camera.UVCDevice

class OTGDeviceInfoEvent(
    var mediaPath: String, var deviceInfo: UVCDevice
) {

    companion object {
        private const val TAG = "OTG Device Info"
    }

    init {
        Log.e(TAG, mediaPath)
        Log.e(TAG, deviceInfo.deviceName)
    }

    /**
     * 更新设备信息
     */
    fun setInfo(mediaPath: String, deviceInfo: UVCDevice) {
        this.mediaPath = mediaPath
        this.deviceInfo = deviceInfo
    }

}
