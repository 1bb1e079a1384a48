/*
 * Wraps one GATT connection to an O2 ring. isRequiredServiceSupported finds the ring's service and
 * caches its two characteristics, initialize routes each notification's bytes to onNotify, and
 * send writes requests to the write characteristic. The cached characteristics are cleared when
 * the services are invalidated.
 */
package com.eldano.app.oximeter

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import java.util.UUID
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.PhyRequest

/** GATT link to an O2 ring: one write and one notify characteristic in the O2 service. */
class OxyBleManager(context: Context) : BleManager(context) {
    private var writeChar: BluetoothGattCharacteristic? = null
    private var notifyChar: BluetoothGattCharacteristic? = null
    var onNotify: ((ByteArray) -> Unit)? = null

    /**
     * Library log lines are dropped.
     */
    override fun log(priority: Int, message: String) {}

    /**
     * Returns false when the service or either characteristic is missing, and the library then
     * rejects the device.
     */
    override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
        val service = gatt.getService(SERVICE_UUID) ?: return false
        writeChar = service.getCharacteristic(WRITE_UUID)
        notifyChar = service.getCharacteristic(NOTIFY_UUID)
        return writeChar != null && notifyChar != null
    }

    override fun initialize() {
        // The 2M PHY is requested only when the adapter supports it.
        if (support2MPhy) {
            setPreferredPhy(PhyRequest.PHY_LE_2M_MASK, PhyRequest.PHY_LE_2M_MASK, PhyRequest.PHY_OPTION_NO_PREFERRED).enqueue()
        }
        // Notifications that carry no value are skipped.
        setNotificationCallback(notifyChar).with { _, data -> data.value?.let { onNotify?.invoke(it) } }
        enableNotifications(notifyChar).enqueue()
    }

    override fun onServicesInvalidated() {
        writeChar = null
        notifyChar = null
    }

    /** Writes [bytes], split into pieces that fit the MTU. */
    fun send(bytes: ByteArray) {
        // Each piece is written with response.
        writeCharacteristic(writeChar, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT).split().enqueue()
    }

    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("14839ac4-7d7e-415c-9a42-167340cf2339")
        val WRITE_UUID: UUID = UUID.fromString("8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3")
        val NOTIFY_UUID: UUID = UUID.fromString("0734594a-a8e7-4b1a-a6b1-cd5243059a57")
    }
}
