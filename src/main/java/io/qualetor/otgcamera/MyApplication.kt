/*
 * Registers the application object with the default EventBus when the process starts. Its sticky
 * handler logs the USB device id from each OTGDeviceInfoEvent that is posted, and also from the
 * latest one, which is delivered at registration.
 */
package io.qualetor.otgcamera

import android.app.Application
import android.hardware.usb.UsbDevice
import android.util.Log
import io.qualetor.otgcamera.event.OTGDeviceInfoEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        EventBus.getDefault().register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun updateMediaEvent(event: OTGDeviceInfoEvent) {
        val usbDevice: UsbDevice = event.deviceInfo.device
        Log.e("device id", usbDevice.deviceId.toString() )

    }
}
