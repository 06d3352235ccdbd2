/*
 * Builds a JSON snapshot of the device's default Bluetooth adapter and its bonded devices.
 * getBluetoothInformation reads adapter properties, then walks the bonded set. For each numeric
 * platform code it calls one of the private name helpers, so the raw value and a readable label
 * sit side by side. Fields gated on newer platform levels are absent on older ones, so the JSON
 * shape varies by device. isBluetoothSupported is a separate check that getBluetoothInformation
 * does not call.
 */
package com.tallatia.mobile.datasdk.utils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.gson.JsonArray
import com.google.gson.JsonObject

object BluetoothInformation {

    /**
     * Returns true if the package manager reports the Bluetooth feature, or else if a default
     * adapter exists. The || short-circuits, so the adapter lookup runs only when the feature flag
     * is missing.
     */
    fun isBluetoothSupported(context: Context): Boolean
        = (context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) || BluetoothAdapter.getDefaultAdapter() != null

    /**
     * Output is an array with exactly one object holding "adapter" and "devices", or an empty
     * array when there is no default adapter; each numeric platform code is paired with a
     * "_name" string so consumers need not know the Android constants.
     */
    fun getBluetoothInformation(): JsonArray {
        // The outer array is returned on every path, but it receives its single element only at
        // the end, so the early exit below leaves it empty.
        val jsonArray = JsonArray()

        // Wrapper for the "adapter" and "devices" entries; both are attached only after each part
        // is fully built.
        val jsonObject = JsonObject()

        // With no default adapter the method stops here, and the caller gets an empty array rather
        // than an object with missing keys.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return jsonArray

        /** INFORMATION ABOUT Bluetooth ADAPTER */
        val jsonBluetoothAdapter = JsonObject()

        // NAME
        jsonBluetoothAdapter.addProperty("name", bluetoothAdapter.name)

        // ADDRESS
        jsonBluetoothAdapter.addProperty("address", bluetoothAdapter.address)

        // STATE
        jsonBluetoothAdapter.addProperty("state", bluetoothAdapter.state)
        // State is stored twice, as the raw code and as its label. A code the helper does not list
        // is kept as a number and labelled STATE_UNKNOWN.
        jsonBluetoothAdapter.addProperty("state_name", getBluetoothAdapterStateName(bluetoothAdapter.state))

        // SCAN MODE
        jsonBluetoothAdapter.addProperty("scan_mode", bluetoothAdapter.scanMode)
        // Scan mode uses the same pairing. Any code other than none, connectable or
        // connectable-discoverable is labelled SCAN_MODE_UNKNOWN.
        jsonBluetoothAdapter.addProperty("scan_mode_name", getBluetoothAdapterScanModeName(bluetoothAdapter.scanMode))

        // These LE capability getters exist only from API level 26. On older devices the eight
        // keys below are absent rather than false, so consumers must treat them as optional.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            jsonBluetoothAdapter.addProperty("is_le_2m_phy_supported", bluetoothAdapter.isLe2MPhySupported)
            jsonBluetoothAdapter.addProperty("is_le_coded_phy_supported", bluetoothAdapter.isLeCodedPhySupported)
            jsonBluetoothAdapter.addProperty("is_le_extended_advertising_supported", bluetoothAdapter.isLeExtendedAdvertisingSupported)
            jsonBluetoothAdapter.addProperty("is_le_periodic_advertising_supported", bluetoothAdapter.isLePeriodicAdvertisingSupported)
            jsonBluetoothAdapter.addProperty("is_multiple_advertisement_supported", bluetoothAdapter.isMultipleAdvertisementSupported)
            jsonBluetoothAdapter.addProperty("is_offloaded_filtering_supported", bluetoothAdapter.isOffloadedFilteringSupported)
            jsonBluetoothAdapter.addProperty("is_offloaded_scan_batching_supported", bluetoothAdapter.isOffloadedScanBatchingSupported)
            // Stored as a number: the largest LE advertising payload, in bytes, that the adapter
            // reports.
            jsonBluetoothAdapter.addProperty("le_maximum_advertising_data_length", bluetoothAdapter.leMaximumAdvertisingDataLength)
        }
        /** END - INFORMATION ABOUT Bluetooth ADAPTER */

        val pairedDevices = bluetoothAdapter.bondedDevices

        // Holds one object per bonded device. It stays empty when nothing is paired and is still
        // attached under "devices".
        val jsonPairedDevices = JsonArray()

        // Iterates the set returned by bondedDevices, so device order follows that set's iteration
        // order and is not sorted.
        for (bluetoothDevice: BluetoothDevice in pairedDevices) {
            val jsonPairedDevice = JsonObject()

            jsonPairedDevice.addProperty("name", bluetoothDevice.name)
            jsonPairedDevice.addProperty("address", bluetoothDevice.address)

            // The full class code and its major part both come from this one BluetoothClass, each
            // paired with a label. A device whose major class resolves, such as PERIPHERAL, still
            // gets CLASS_UNKNOWN for device_class_name, because no peripheral minor codes are
            // listed in the class helper.
            val bluetoothClass = bluetoothDevice.bluetoothClass
            jsonPairedDevice.addProperty("device_class", bluetoothClass.deviceClass)
            jsonPairedDevice.addProperty("device_class_name", getBluetoothDeviceClassName(bluetoothClass.deviceClass))
            jsonPairedDevice.addProperty("device_major_class", bluetoothClass.majorDeviceClass)
            jsonPairedDevice.addProperty("device_major_class_name", getBluetoothDeviceMajorClassName(bluetoothClass.majorDeviceClass))

            jsonPairedDevice.addProperty("bond_state", bluetoothDevice.bondState)
            // The bond state is read from each device rather than assumed from the bonded set;
            // unlisted values are labelled BOND_UNKNOWN.
            jsonPairedDevice.addProperty("bond_state_name", getBluetoothDeviceBondStateName(bluetoothDevice.bondState))

            // The device type getter requires API level 18, so "type" and "type_name" are left out
            // on older platforms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                jsonPairedDevice.addProperty("type", bluetoothDevice.type)
                jsonPairedDevice.addProperty("type_name", getBluetoothDeviceTypeName(bluetoothDevice.type))
            }

            jsonPairedDevices.add(jsonPairedDevice)
        }

        // Assembly happens only after the loop, so the returned array never holds a partly built
        // object.
        jsonObject.add("adapter", jsonBluetoothAdapter)
        jsonObject.add("devices", jsonPairedDevices)
        jsonArray.add(jsonObject)

        return jsonArray
    }

    private fun getBluetoothAdapterStateName(state: Int): String =
        when (state) {
            BluetoothAdapter.STATE_OFF -> "STATE_OFF"
            BluetoothAdapter.STATE_ON -> "STATE_ON"
            BluetoothAdapter.STATE_TURNING_OFF -> "STATE_TURNING_OFF"
            BluetoothAdapter.STATE_TURNING_ON -> "STATE_TURNING_ON"
            else -> "STATE_UNKNOWN"
        }

    private fun getBluetoothAdapterScanModeName(scanMode: Int): String =
        when (scanMode) {
            BluetoothAdapter.SCAN_MODE_NONE -> "SCAN_MODE_NONE"
            BluetoothAdapter.SCAN_MODE_CONNECTABLE -> "SCAN_MODE_CONNECTABLE"
            BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE -> "SCAN_MODE_CONNECTABLE_DISCOVERABLE"
            else -> "SCAN_MODE_UNKNOWN"
        }

    /**
     * Matches the complete class code, major and minor together, against fixed constants. Only
     * audio/video, computer, health, phone, toy and wearable codes are listed. Every other code,
     * including all codes under the imaging, networking, peripheral and misc majors, falls to
     * CLASS_UNKNOWN.
     */
    private fun getBluetoothDeviceClassName(deviceClass: Int): String =
        when (deviceClass) {
            BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER -> "AUDIO_VIDEO_CAMCORDER"
            BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO -> "AUDIO_VIDEO_CAR_AUDIO"
            BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE -> "AUDIO_VIDEO_HANDSFREE"
            BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES -> "AUDIO_VIDEO_HEADPHONES"
            BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO -> "AUDIO_VIDEO_HIFI_AUDIO"
            BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER -> "AUDIO_VIDEO_LOUDSPEAKER"
            BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE -> "AUDIO_VIDEO_MICROPHONE"
            BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO -> "AUDIO_VIDEO_PORTABLE_AUDIO"
            BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX -> "AUDIO_VIDEO_SET_TOP_BOX"
            BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED -> "AUDIO_VIDEO_UNCATEGORIZED"
            BluetoothClass.Device.AUDIO_VIDEO_VCR -> "AUDIO_VIDEO_VCR"
            BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA -> "AUDIO_VIDEO_VIDEO_CAMERA"
            BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING -> "AUDIO_VIDEO_VIDEO_CONFERENCING"
            BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER -> "AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER"
            BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY -> "AUDIO_VIDEO_VIDEO_GAMING_TOY"
            BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR -> "AUDIO_VIDEO_VIDEO_MONITOR"
            BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET -> "AUDIO_VIDEO_WEARABLE_HEADSET"

            BluetoothClass.Device.COMPUTER_DESKTOP -> "COMPUTER_DESKTOP"
            BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA -> "COMPUTER_HANDHELD_PC_PDA"
            BluetoothClass.Device.COMPUTER_LAPTOP -> "COMPUTER_LAPTOP"
            BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA -> "COMPUTER_PALM_SIZE_PC_PDA"
            BluetoothClass.Device.COMPUTER_SERVER -> "COMPUTER_SERVER"
            BluetoothClass.Device.COMPUTER_UNCATEGORIZED -> "COMPUTER_UNCATEGORIZED"
            BluetoothClass.Device.COMPUTER_WEARABLE -> "COMPUTER_WEARABLE"

            BluetoothClass.Device.HEALTH_BLOOD_PRESSURE -> "HEALTH_BLOOD_PRESSURE"
            BluetoothClass.Device.HEALTH_DATA_DISPLAY -> "HEALTH_DATA_DISPLAY"
            BluetoothClass.Device.HEALTH_GLUCOSE -> "HEALTH_GLUCOSE"
            BluetoothClass.Device.HEALTH_PULSE_OXIMETER -> "HEALTH_PULSE_OXIMETER"
            BluetoothClass.Device.HEALTH_PULSE_RATE -> "HEALTH_PULSE_RATE"
            BluetoothClass.Device.HEALTH_THERMOMETER -> "HEALTH_THERMOMETER"
            BluetoothClass.Device.HEALTH_UNCATEGORIZED -> "HEALTH_UNCATEGORIZED"
            BluetoothClass.Device.HEALTH_WEIGHING -> "HEALTH_WEIGHING"

            BluetoothClass.Device.PHONE_CELLULAR -> "PHONE_CELLULAR"
            BluetoothClass.Device.PHONE_CORDLESS -> "PHONE_CORDLESS"
            BluetoothClass.Device.PHONE_ISDN -> "PHONE_ISDN"
            BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY -> "PHONE_MODEM_OR_GATEWAY"
            BluetoothClass.Device.PHONE_SMART -> "PHONE_SMART"
            BluetoothClass.Device.PHONE_UNCATEGORIZED -> "PHONE_UNCATEGORIZED"

            BluetoothClass.Device.TOY_CONTROLLER -> "TOY_CONTROLLER"
            BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE -> "TOY_DOLL_ACTION_FIGURE"
            BluetoothClass.Device.TOY_GAME -> "TOY_GAME"
            BluetoothClass.Device.TOY_ROBOT -> "TOY_ROBOT"
            BluetoothClass.Device.TOY_UNCATEGORIZED -> "TOY_UNCATEGORIZED"
            BluetoothClass.Device.TOY_VEHICLE -> "TOY_VEHICLE"

            BluetoothClass.Device.WEARABLE_GLASSES -> "WEARABLE_GLASSES"
            BluetoothClass.Device.WEARABLE_HELMET -> "WEARABLE_HELMET"
            BluetoothClass.Device.WEARABLE_JACKET -> "WEARABLE_JACKET"
            BluetoothClass.Device.WEARABLE_PAGER -> "WEARABLE_PAGER"
            BluetoothClass.Device.WEARABLE_UNCATEGORIZED -> "WEARABLE_UNCATEGORIZED"
            BluetoothClass.Device.WEARABLE_WRIST_WATCH -> "WEARABLE_WRIST_WATCH"

            else -> "CLASS_UNKNOWN"
        }

    /**
     * Covers the eleven listed major classes. An unmatched code yields MAJOR_CLASS_NAME_UNKNOWN, a
     * different label from the UNCATEGORIZED major.
     */
    private fun getBluetoothDeviceMajorClassName(majorDeviceClass: Int): String =
        when (majorDeviceClass) {
            BluetoothClass.Device.Major.AUDIO_VIDEO -> "AUDIO_VIDEO"
            BluetoothClass.Device.Major.COMPUTER -> "COMPUTER"
            BluetoothClass.Device.Major.HEALTH -> "HEALTH"
            BluetoothClass.Device.Major.IMAGING -> "IMAGING"
            BluetoothClass.Device.Major.MISC -> "MISC"
            BluetoothClass.Device.Major.NETWORKING -> "NETWORKING"
            BluetoothClass.Device.Major.PERIPHERAL -> "PERIPHERAL"
            BluetoothClass.Device.Major.PHONE -> "PHONE"
            BluetoothClass.Device.Major.TOY -> "TOY"
            BluetoothClass.Device.Major.WEARABLE -> "WEARABLE"
            BluetoothClass.Device.Major.UNCATEGORIZED -> "UNCATEGORIZED"
            else -> "MAJOR_CLASS_NAME_UNKNOWN"
        }

    private fun getBluetoothDeviceBondStateName(bondState: Int): String =
        when (bondState) {
            BluetoothDevice.BOND_BONDED -> "BOND_BONDED"
            BluetoothDevice.BOND_BONDING -> "BOND_BONDING"
            BluetoothDevice.BOND_NONE -> "BOND_NONE"
            else -> "BOND_UNKNOWN"
        }

    private fun getBluetoothDeviceTypeName(type: Int): String =
        when (type) {
            BluetoothDevice.DEVICE_TYPE_CLASSIC -> "DEVICE_TYPE_CLASSIC"
            BluetoothDevice.DEVICE_TYPE_DUAL -> "DEVICE_TYPE_DUAL"
            BluetoothDevice.DEVICE_TYPE_LE -> "DEVICE_TYPE_LE"
            // The explicit unknown constant and the else branch return the same label, so a
            // reported unknown type looks the same as an unlisted code.
            BluetoothDevice.DEVICE_TYPE_UNKNOWN -> "DEVICE_TYPE_UNKNOWN"
            else -> "DEVICE_TYPE_UNKNOWN"
        }
}
