package com.eldano.app.oximeter

import android.bluetooth.BluetoothDevice

/** A ring found by a scan. */
class Bluetooth(val model: Int, val name: String?, val device: BluetoothDevice, val rssi: Int) {
    val macAddr: String get() = device.address

    companion object {
        const val MODEL_O2RING = 1
        const val MODEL_CHECKO2 = 2
        const val MODEL_SLEEPO2 = 3
        const val MODEL_WEARO2 = 4
        const val MODEL_KIDSO2 = 5
        const val MODEL_BABYO2 = 6
        const val MODEL_OXYLINK = 7

        private val MODELS = listOf(
            "O2Ring" to MODEL_O2RING, "Checkme_O2" to MODEL_CHECKO2, "CheckO2" to MODEL_CHECKO2,
            "SleepU" to MODEL_SLEEPO2, "SleepO2" to MODEL_SLEEPO2, "WearO2" to MODEL_WEARO2,
            "KidsO2" to MODEL_KIDSO2, "BabyO2" to MODEL_BABYO2, "Oxylink" to MODEL_OXYLINK
        )

        /** Model of an O2 ring by its advertised name; 0 when the name is no O2 ring's. */
        fun getDeviceModel(name: String?): Int =
            MODELS.firstOrNull { name?.startsWith(it.first) == true }?.second ?: 0
    }
}

/** The rings found in the current scan, one per address. */
object BluetoothController {
    private val devices = LinkedHashMap<String, Bluetooth>()

    @Synchronized fun clear() = devices.clear()

    /** Adds [device]; true when its address was not known yet. */
    @Synchronized fun addDevice(device: Bluetooth): Boolean {
        if (devices.containsKey(device.macAddr)) return false
        devices[device.macAddr] = device
        return true
    }

    @Synchronized fun getDeviceName(address: String?): String? = devices[address]?.name
}
