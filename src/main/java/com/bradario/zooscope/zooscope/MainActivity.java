/*
 * Hosts the Flutter UI and bridges it to native camera screens over two method channels: Flutter
 * calls in on "FLUTTER_TO_NATIVE", and native code calls out on "NATIVE_TO_FLUTTER". On
 * "start_preview" it first asks Flutter for localized texts and merges them into a shared text
 * map. It then hands that map and a fixed device-info map to the TD500 connector, the UDP
 * connector, or the USB OTG screen, depending on which manager reports a connection. A private
 * broadcast receiver turns in-app events into Flutter navigation calls or the same
 * fetch-texts-then-connect sequence. onCreate builds the maps and the outgoing channel before it
 * registers the receiver.
 */
package com.bradario.zooscope.zooscope;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.qualetor.kycamera.Utils.CommonUtil;
import io.qualetor.kycamera.Utils.TDCameraManager;
import io.qualetor.kycamera.Utils.socket.CameraListener;
import io.qualetor.kycamera.Utils.socket.UDPManager;
import io.qualetor.otgcamera.OTGPlayActivity;
import io.qualetor.otgcamera.utils.DeviceInfoUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Also registered with UDPManager as a CameraListener, so UDP camera events are delivered to the
 * callbacks at the bottom of the class.
 */
public class MainActivity extends FlutterActivity implements CameraListener {
    /**
     * Incoming channel that Flutter calls. Only "start_preview" is handled; every other method
     * gets notImplemented.
     */
    MethodChannel methodChannel;
    /**
     * Outgoing channel that requests localized texts and pushes navigation events to Flutter. It
     * is set in onCreate before the receiver is registered, so every receiver callback can use it.
     */
    MethodChannel nativeMethodChannel;
    /**
     * Holds the receiver instance that the filter is registered with, which is the same instance
     * onDestroy unregisters.
     */
    BroadcastReceiver jTseeRegisterReceiver;
    /**
     * Fixed device description passed to every connector and to DeviceInfoUtil. It is built once
     * in initInfoMaps, and nothing in this class changes it afterwards.
     */
    private HashMap deviceInfo;
    /**
     * Shared UI texts: Chinese defaults from initInfoMaps plus four keys refreshed from Flutter
     * before each screen opens. Values are mostly strings, but soundSwitch holds a Boolean, so the
     * map is left untyped.
     */
    private HashMap multiTextMap;


    /**
     * Action names broadcast within the app. Each is added to the receiver's filter and mapped to
     * a Flutter call or a device switch in onReceive.
     */
    private static final String SETTING_EVENT = "io.qualetor.pet.settingEvent"; // 设置
    private static final String INDUSTRY_NEWS_EVENT = "io.qualetor.pet.industryNewsEvent";//行业资讯
    private static final String REPORT_OUTPUT_EVENT = "io.qualetor.pet.reportOutputEvent";//质量报告
    private static final String GALLERY_EVENT = "io.qualetor.pet.galleryEvent";//相册
    private static final String CHANGE_TO_USB_DEVICE = "io.qualetor.pet.changeToUsbDeviceEvent";//切换到USB设备
    private static final String CHANGE_TO_WIFI_DEVICE = "io.qualetor.pet.changeToWifiDeviceEvent";//切换到Wifi设备
    private static final String CHANGE_TO_UDP_DEVICE = "io.qualetor.pet.changeToUdpDeviceEvent";//切换到UDP设备
    private static final String CHANGE_TO_TD500_DEVICE = "io.qualetor.pet.changeToTD500DeviceEvent";//切换到500设备



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both maps must exist before the receiver is registered below, because the changeTo
        // methods write into multiTextMap.
        initInfoMaps();
        // getFlutterEngine() returns the engine here because super.onCreate has already attached
        // it. The channel name must match the one the Dart side listens on.
        nativeMethodChannel = new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "NATIVE_TO_FLUTTER");


        //1、500连接管理－－－－－－－－－－－－－－－
        CommonUtil.getInstance().mContext = this;
        TDCameraManager.getInstance().context = this;
        // Runs on every activity creation. start_preview later reads this singleton's isConnect
        // flag to choose the TD500 path.
        TDCameraManager.getInstance().initCamera();
        //-----------------------------------------

        //设置行业资讯推送监听
        jTseeRegisterReceiver = new JtseeRegisterReceiver();

        //2、udp连接管理－－－－－－－－－－－－－－
        CommonUtil.getInstance().mContext = this;
        UDPManager.getInstance().context = this;
        // Paired with removeListener in onDestroy, so the singleton stops calling back into a
        // destroyed activity.
        UDPManager.getInstance().addListener(this);


        //设置事件集合的注册
        registerBoadcastReceiverHandle();
    }

    /**
     * Builds both maps from constants and replaces any maps from an earlier call.
     */
    private void initInfoMaps(){
        deviceInfo = new HashMap();
        deviceInfo.put("connected", "2");
        deviceInfo.put("deviceDes", "Lumaview Focus Des");
        deviceInfo.put("deviceIP", "192.168.1.1");
        deviceInfo.put("deviceName", "Vistaline Wifi device");
        deviceInfo.put("devicePath", "Vistaline NTE100i device_2020-10-12 16:25:48");
        deviceInfo.put("devicePort", "8000");
        deviceInfo.put("deviceType", 7);
        deviceInfo.put("deviceUrl", "http://192.168.1.1:8080/?action=stream");
        deviceInfo.put("imagePath", "");
        deviceInfo.put("selected", "1");
        deviceInfo.put("wifiName", "WiFi20000000000");
        deviceInfo.put("wifiSignal", "strong");
        deviceInfo.put("mediaType", 1);

        // A put on an existing key overwrites the earlier value, so the later
        // openAlbumPermissionTips and goToSet entries leave one entry each.
        multiTextMap = new HashMap();
        multiTextMap.put("photo","拍照");
        multiTextMap.put("video","录像");
        multiTextMap.put("gallery","相册");
        multiTextMap.put("videoSaveSuccess","视频保存成功");
        multiTextMap.put("videoSaveFaild","视频保存失败");
        multiTextMap.put("photoSaveSuccess","图片保存成功");
        multiTextMap.put("photoSaveFaild","图片保存失败");
        multiTextMap.put("deviceDisconnect","您的设备已断开连接");
        multiTextMap.put("deviceLowPowerTips","您的设备电量低，请及时充电");
        multiTextMap.put("zoomMax","已放大到最大");
        multiTextMap.put("zoomMin","已缩小到最小");
        multiTextMap.put("resolutionSetSuccess","分辨率设置成功");
        multiTextMap.put("resolutionSetFaild","分辨设置失败");
        multiTextMap.put("openAlbumPermissionTips","请在系统设置中打开相册访问权限");
        multiTextMap.put("goToSet","去设置");

        //USB底栏
        multiTextMap.put("photoC","拍照");
        multiTextMap.put("videoC","录像");
        multiTextMap.put("galleryC","相册");

        multiTextMap.put("openAlbumPermissionTips","请在系统设置中打开相册访问权限");
        multiTextMap.put("goToSet","去设置");
        multiTextMap.put("cameraConfiging","摄像头配置中");
        multiTextMap.put("tips","提示");
        // The Wi-Fi and USB screens read their storage permission prompt under these names.
        multiTextMap.put("album_permission_title", multiTextMap.get("tips"));
        // Copies the current values of tips, openAlbumPermissionTips and goToSet. Changing those
        // keys later does not update these aliases.
        multiTextMap.put("album_permission_des", multiTextMap.get("openAlbumPermissionTips"));
        multiTextMap.put("album_permission_go", multiTextMap.get("goToSet"));
        // Boolean value rather than a string, so consumers of this map see mixed value types.
        multiTextMap.put("soundSwitch", false);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in registerBoadcastReceiverHandle.
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered.
        unregisterReceiver(jTseeRegisterReceiver);
        UDPManager.getInstance().removeListener(this);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // FlutterActivity calls this while attaching the engine, so the handler exists before Dart
        // can invoke it.
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),"FLUTTER_TO_NATIVE");

        methodChannel.setMethodCallHandler((call, result) -> {
            if(call.method.equals("start_preview")){
                //isTD500DeviceConnect－－－－－
                boolean isTD500DeviceConnect =TDCameraManager.getInstance().isConnect;

                //isUdpDeviceConnect
               boolean isUdpDeviceConnect = UDPManager.getInstance().isJTSeeConnect;

                //判断数据连接状态  进入预览view或者USB连接
                DeviceInfoUtil.getInstance().deviceInfo = this.deviceInfo;
                // Fetches localized texts from Dart first. The screen opens only inside success,
                // so an error or a missing Dart handler leaves the user where they are, with
                // nothing shown.
                nativeMethodChannel.invokeMethod("get_multilingual", null,new MethodChannel.Result() {
                    @Override
                    public void success(Object texts) {
                        // Expects Dart to return a Map. Its success, failed, exit and
                        // connect_warm_tips entries are stored as saveSuccess, saveFailed, exit
                        // and connect_warm_tips, and a missing key stores null.
                        Map map = (Map) texts;

                        multiTextMap.put("saveSuccess", map.get("success"));
                        multiTextMap.put("saveFailed", map.get("failed"));
                        multiTextMap.put("exit", map.get("exit"));
                        multiTextMap.put("connect_warm_tips", map.get("connect_warm_tips"));

                        // TD500 takes priority when both flags are true, and USB OTG is the
                        // fallback when neither is. For example, isConnect false with
                        // isJTSeeConnect true picks the UDP connector.
                        if(isTD500DeviceConnect){
                            //save－－－－－
                            CommonUtil.getInstance().connectToTD500CameraWithDeviceInfo(MainActivity.this,deviceInfo,multiTextMap);

                        }else if(isUdpDeviceConnect){
                            //save－－－－－

                            CommonUtil.getInstance().connectToXRHCameraWithDeviceInfo(MainActivity.this,deviceInfo,multiTextMap);

                        }
                        else{
                            Log.d("TAG", "--------------------------跳转USB设备");
                            // Texts reach the OTG screen through this singleton rather than intent
                            // extras, so the assignment must come before startActivity.
                            DeviceInfoUtil.getInstance().multiTextMap = multiTextMap;
                            Intent intents = new Intent(MainActivity.this, OTGPlayActivity.class);
                            intents.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intents);
                            // overridePendingTransition takes effect when called right after
                            // startActivity, so the slide pair applies to this launch.
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        }
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {

                    }

                    @Override
                    public void notImplemented() {

                    }
                });
                // Dart's await ends once the call is taken; the screen opens when the texts arrive.
                result.success(null);
            } else {
                result.notImplemented();
            }

        });
    }

    //切换到USB设备
    private void changeToUsbDevice(){
        // Same text refresh and OTG launch as the USB branch of start_preview. It checks no
        // connection flags and does not set DeviceInfoUtil.deviceInfo.
        nativeMethodChannel.invokeMethod("get_multilingual", null,new MethodChannel.Result() {
            @Override
            public void success(Object texts) {
                Map map = (Map) texts;

                multiTextMap.put("saveSuccess", map.get("success"));
                multiTextMap.put("saveFailed", map.get("failed"));
                multiTextMap.put("exit", map.get("exit"));
                multiTextMap.put("connect_warm_tips", map.get("connect_warm_tips"));

                DeviceInfoUtil.getInstance().multiTextMap = multiTextMap;

                Intent intents = new Intent(MainActivity.this, OTGPlayActivity.class);
                intents.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intents);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {

            }

            @Override
            public void notImplemented() {

            }
        });
    }

    //切换到500设备

    private void changeToTD500Device(){
        // Refreshes the texts, then always uses the TD500 connector, whatever TDCameraManager's
        // connect flag says.
        nativeMethodChannel.invokeMethod("get_multilingual", null,new MethodChannel.Result() {
            @Override
            public void success(Object texts) {
                Map map = (Map) texts;

                multiTextMap.put("saveSuccess", map.get("success"));
                multiTextMap.put("saveFailed", map.get("failed"));
                multiTextMap.put("exit", map.get("exit"));
                multiTextMap.put("connect_warm_tips", map.get("connect_warm_tips"));

                //save－－－－－
                CommonUtil.getInstance().connectToTD500CameraWithDeviceInfo(MainActivity.this,deviceInfo,multiTextMap);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {

            }

            @Override
            public void notImplemented() {

            }
        });
    }

    //切换到udp设备
    private void changeToUDPDevice(){
        // Same sequence as changeToTD500Device, but it ends in the UDP connector.
        nativeMethodChannel.invokeMethod("get_multilingual", null,new MethodChannel.Result() {
            @Override
            public void success(Object texts) {
                Map map = (Map) texts;

                multiTextMap.put("saveSuccess", map.get("success"));
                multiTextMap.put("saveFailed", map.get("failed"));
                multiTextMap.put("exit", map.get("exit"));
                multiTextMap.put("connect_warm_tips", map.get("connect_warm_tips"));

                //save－－－－－
                CommonUtil.getInstance().connectToXRHCameraWithDeviceInfo(MainActivity.this,deviceInfo,multiTextMap);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {

            }

            @Override
            public void notImplemented() {

            }
        });
    }


    //注册事件的集合
    public void  registerBoadcastReceiverHandle(){
        // Holds exactly the eight action constants, so no other broadcast reaches onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction(SETTING_EVENT);
        filter.addAction(INDUSTRY_NEWS_EVENT);
        filter.addAction(REPORT_OUTPUT_EVENT);
        filter.addAction(GALLERY_EVENT);
        filter.addAction(CHANGE_TO_USB_DEVICE);
        filter.addAction(CHANGE_TO_WIFI_DEVICE);
        filter.addAction(CHANGE_TO_UDP_DEVICE);
        filter.addAction(CHANGE_TO_TD500_DEVICE);

        // Replaces the receiver created earlier in onCreate. This instance is the one registered
        // and later unregistered.
        jTseeRegisterReceiver = new JtseeRegisterReceiver();

        // From API 33 a context-registered receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(jTseeRegisterReceiver,filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else{
            registerReceiver(jTseeRegisterReceiver,filter);
        }

    }


    /**
     * Inner class so it can reach the activity's channel and private switch methods.
     */
    private class JtseeRegisterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A String switch hashes its value, so a null action would throw. An intent only gets
            // past the filter if it carries one of the listed actions.
            switch (action){
                case INDUSTRY_NEWS_EVENT://行业资讯
                    // Navigation events become Flutter calls with an empty-string argument and no
                    // result callback.
                    nativeMethodChannel.invokeMethod("push_to_news", "");
                    break;

                case REPORT_OUTPUT_EVENT://质量报告
                    nativeMethodChannel.invokeMethod("push_to_report", "");
                    break;

                case GALLERY_EVENT://相册
                    nativeMethodChannel.invokeMethod("push_to_gallery", "");
                    break;

                case CHANGE_TO_USB_DEVICE://切换到USB设备
                    changeToUsbDevice();
                    break;

                // Accepted by the filter, but this case takes no action.
                case CHANGE_TO_WIFI_DEVICE://切换到wifi设备

                    break;

                case CHANGE_TO_TD500_DEVICE://切换到500设备
                    changeToTD500Device();
                    break;

                case CHANGE_TO_UDP_DEVICE://切换到UDP设备
                    changeToUDPDevice();
                    break;

                case SETTING_EVENT:
                    nativeMethodChannel.invokeMethod("push_to_setting", "");
                    break;
            }
        }

    }




    /**
     * All four CameraListener callbacks have empty bodies, so UDP connection, battery, image and
     * key events arriving here have no effect.
     */
    @Override
    public void connectStateChanged(boolean isConnect, String name) {

    }

    @Override
    public void receiveBatteryData(int batteryRatio) {

    }

    @Override
    public void receiveImageData(Bitmap bitmap, int delay) {

    }

    @Override
    public void receiveKeyEvent(int keyCode) {

    }


}
