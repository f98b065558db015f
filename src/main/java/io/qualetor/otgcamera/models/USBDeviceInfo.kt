/*
 * Serializable holder for USB device attributes, so it can be placed in an Intent or Bundle. Every
 * field is nullable and mutable. Numbers start at 0 and strings at null, and toString prints all
 * eight fields.
 */
package io.qualetor.otgcamera.models

import java.io.Serializable

class USBDeviceInfo : Serializable {

    // 设备名称
    var deviceName: String? = null

    // 设备ID，代表设备的唯一标识
    var deviceId: Int? = 0

    // 厂商ID，用于标识设备制造商
    var deviceVendorId: Int? = 0

    // 设备序列号
    var deviceSerialNumber: String? = null

    // 设备产品名称
    var deviceProductName: String? = null

    // 设备路径
    var devicePath: String? = null

    var deviceCount: Int? = 0

    // 标志位
    var flag: Int? = 0

    override fun toString(): String {
        return "USBDeviceInfo(deviceName=$deviceName, deviceId=$deviceId, deviceVendorId=$deviceVendorId, deviceSerialNumber=$deviceSerialNumber, deviceProductName=$deviceProductName, devicePath=$devicePath, deviceCount=$deviceCount, flag=$flag)"
    }
}
