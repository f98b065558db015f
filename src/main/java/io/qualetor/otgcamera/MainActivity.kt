/*
 * Sets up the launch screen for a USB camera flow. onCreate registers two broadcast receivers,
 * then asks for storage, audio and camera permissions. One receiver logs the action of two custom
 * broadcasts, and the other logs USB attach and detach events. onDestroy unregisters both
 * receivers, so any receiver added to onCreate needs a matching call there. Tapping the play view
 * stores a table of prompt texts in the DeviceInfoUtil singleton and opens OTGPlayActivity.
 */
package io.qualetor.otgcamera

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import io.qualetor.otgcamera.event.OTGDeviceInfoEvent
import io.qualetor.otgcamera.utils.DeviceInfoUtil
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : FragmentActivity(),View.OnClickListener {
    /**
     * Passed as one batch to requestPermissions as the last step of onCreate, so the user sees
     * them together.
     */
    private val NEEDED_PERMISSIONS = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.CAMERA)

    /**
     * Identifies this request when ActivityCompat reports the permission results back to the
     * activity.
     */
    private val PERMISSION_REQUEST_CODE = 1//权限申请的请求码
    private var mHasPermission = false//权限通过的标记

    /**
     * Nullable because the receiver is only built inside registerBoadcastReceiverHandle, which
     * onCreate calls before anything else.
     */
    private var mRegisterBoadcastReceiver : InitFrameRegisterReceiver?=null //注册一个广播接收者

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)
        setContentView(R.layout.activity_main)

        // Must run before onDestroy can happen, because onDestroy unregisters this receiver
        // unconditionally.
        registerBoadcastReceiverHandle()//注册接收器

        val intentFilter = IntentFilter()
        //注册广播
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        // Pairs with the unregisterReceiver call in onDestroy; both receivers live exactly as long
        // as the activity.
        registerReceiver(mUsbStateChangeReceiver, intentFilter)
        initView()
        // The request is asynchronous, so onCreate returns before the user answers the dialog.
        requestPermission(NEEDED_PERMISSIONS, PERMISSION_REQUEST_CODE)
    }

    private fun initView() {
        val tv_play = findViewById<TextView>(R.id.tv_play)
        tv_play.setOnClickListener(this)
    }


    /**
     * Logs the deviceInfo extra of any broadcast it gets, and logs an insertion message only when
     * the action equals the package string.
     */
    class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.e("广播器", "收到广播" +intent.extras!!.get("deviceInfo"))
            if (intent.action=="io.qualetor.otgcamera") {
                Log.d("XXXXX","onReceive: USB插入了")
            }
        }
    }

    /**
     * Only logs; it reads the attached or detached device and ignores broadcasts that carry no
     * device.
     */
    private val mUsbStateChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // The key matches the one UsbManager uses for its device extra; a missing device skips
            // both log calls.
            val device = intent.extras!!["device"] as UsbDevice?
            if (device != null) {
                if (action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
                    Log.e("usb", "ACTION_USB_DEVICE_ATTACHED")
                } else if (action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
                    Log.e("usb", "ACTION_USB_DEVICE_DETACHED")
                }

            }
        }
    }

    // 接收USB设备信息事件
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun updateMediaEvent(event: OTGDeviceInfoEvent) {
        // Sticky delivery means the most recent event reaches this handler as soon as the
        // subscriber registers, not only on new posts.
        val usbDevice: UsbDevice = event.deviceInfo.device
        Log.e("device id", usbDevice.deviceId.toString() )
    }

    // 动态权限申请
    private fun requestPermission(permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(this, permissions, requestCode)
    }

    override fun onClick(v: View?) {
        // Only tv_play is wired to this listener in initView, so this id check selects that single
        // view.
        if (v!!.id == R.id.tv_play) {
            startVideo()
        }
    }

    private fun startVideo() {
        val deviceInfo = HashMap<String, Any>()
        deviceInfo["connected"] = "2"
        deviceInfo["connected"] = "2"
        deviceInfo["deviceDes"] = "Camera Otoscop 11"
        deviceInfo["deviceIP"] = "192.168.1.1"
        deviceInfo["deviceName"] = "Acmescope Wifi device"
        deviceInfo["devicePath"] = "Acmescope OTG device_2020-10-12 16:25:48"
        deviceInfo["devicePort"] = "8000"
        deviceInfo["deviceType"] = "3"
        deviceInfo["deviceUrl"] = "http://192.168.1.1:8080/?action=stream"
        deviceInfo["imagePath"] = ""
        deviceInfo["selected"] = "1"
        deviceInfo["wifiName"] = "WiFi20000000000"
        deviceInfo["wifiSignal"] = "strong"
        deviceInfo["mediaType"] = 2
        // The keys cover the save result messages, the title, text and button of the album
        // permission prompt, and the connect tip.
        val multiTextMap = HashMap<String, String>()
        multiTextMap["saveSuccess"] = "Success"
        multiTextMap["saveFailed"] = "Failed"
        multiTextMap["album_permission_des"] = "请在系统设置中打开相册访问权限"
        multiTextMap["album_permission_go"] = "去设置"
        multiTextMap["album_permission_title"] = "提示"
        multiTextMap["connect_warm_tips"] = "请连接内窥镜"
        // Set before startActivity so the texts are already stored when the next screen starts;
        // the intent itself carries no extras.
        DeviceInfoUtil.getInstance().multiTextMap = multiTextMap
        val intent = Intent(this, OTGPlayActivity::class.java)
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()

        // unregisterReceiver throws for a receiver that was never registered, so this relies on
        // onCreate having registered both.
        unregisterReceiver(mRegisterBoadcastReceiver)
        unregisterReceiver(mUsbStateChangeReceiver)
    }


    /**
     * Both actions feed the same receiver, which only logs the action name.
     */
    fun registerBoadcastReceiverHandle() {

        val intentFilter = IntentFilter()
        intentFilter.addAction("VideoSaveSuccessed")
        intentFilter.addAction("io.qualetor.smartCamera.goToTips")
        mRegisterBoadcastReceiver = InitFrameRegisterReceiver()
        // From API 33 the export flag can be passed here; RECEIVER_EXPORTED lets broadcasts from
        // other apps reach these two actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mRegisterBoadcastReceiver, intentFilter,RECEIVER_EXPORTED)
        }else {
            registerReceiver(mRegisterBoadcastReceiver,intentFilter)
        }
    }

    /**
     * A nested class, not inner, so it keeps no reference to the activity.
     */
    private class InitFrameRegisterReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("XXXXXXXXXXXXXXX", "onReceive: ${intent.action}")
        }
    }


}
