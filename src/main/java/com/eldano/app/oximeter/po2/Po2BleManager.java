/*
 * Manages a BLE link to a device that exposes one custom GATT service. During service discovery it
 * picks one writable characteristic and one notifying characteristic from that service. When
 * initialization runs, it sets the MTU, enables notifications and routes each notification to the
 * registered listener. sendCmd writes raw command bytes to the chosen write characteristic. Both
 * characteristics are cleared on disconnect, so they are picked again on every connection.
 */
package com.eldano.app.oximeter.po2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.data.Data;

// BleManager do proprio app (MyManagerGattCallback + isRequiredServiceSupported + setWriteType).
public class Po2BleManager extends BleManager {

    private static final String TAG = "EldaNo";

    // UUIDs do servico do PO2
    public static final UUID service_uuid = UUID.fromString("E8FB0001-A14B-98F9-831B-4E2941D01248");
    public static final UUID write_uuid = UUID.fromString("E8FB0002-A14B-98F9-831B-4E2941D01248");
    public static final UUID notify_uuid = UUID.fromString("E8FB0003-A14B-98F9-831B-4E2941D01248");

    /**
     * The notification lambda reads this field only when a notification arrives, so a listener
     * must be set before the first notification is delivered.
     */
    private onNotifyListener listener;

    public void setNotifyListener(onNotifyListener listener) {
        this.listener = listener;
    }

    public interface onNotifyListener {
        void onNotify(BluetoothDevice device, Data data);
    }

    /**
     * These are filled in by isRequiredServiceSupported and stay null between connections.
     */
    private BluetoothGattCharacteristic write_char;
    private BluetoothGattCharacteristic notify_char;

    public Po2BleManager(final Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new MyManagerGattCallback();
    }

    /**
     * The empty body drops every message passed to log, including the MTU and "Target initialized"
     * messages from initialize.
     */
    @Override
    public void log(int priority, String message) {
    }

    public void setNotify() {
        // Each notification from notify_char is passed on unchanged, together with the sending
        // device, to whatever listener is current at that moment.
        setNotificationCallback(notify_char).with((device, data) -> listener.onNotify(device, data));
    }

    public void sendCmd(byte[] data) {
        // split() cuts the payload into MTU-sized writes. At MTU 23 each chunk holds 20 bytes, so
        // a 50-byte command goes out as writes of 20, 20 and 10 bytes.
        writeCharacteristic(write_char, data).split().enqueue();
    }

    private class MyManagerGattCallback extends BleManagerGattCallback {
        @Override
        public boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            // log do que o device anuncia
            BluetoothGattService svc = gatt.getService(service_uuid);
            if (svc == null) {
                Log.d(TAG, "PO2: servico " + service_uuid + " nao encontrado. Servicos do device:");
                for (BluetoothGattService s : gatt.getServices()) {
                    Log.d(TAG, "PO2:   servico " + s.getUuid());
                }
                return false;
            }
            // The first writable characteristic and the first notify or indicate characteristic,
            // in discovery order, are kept. One characteristic can fill both roles.
            for (BluetoothGattCharacteristic ch : svc.getCharacteristics()) {
                int p = ch.getProperties();
                boolean n = (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 || (p & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                boolean wnr = (p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
                boolean w = (p & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
                Log.d(TAG, "PO2:   caracteristica " + ch.getUuid() + " props=0x" + Integer.toHexString(p)
                        + (wnr ? " WRITE_NO_RESPONSE" : "") + (w ? " WRITE" : "") + (n ? " NOTIFY" : ""));
                // The null check keeps the first match and ignores any later writable
                // characteristic.
                if (write_char == null && (wnr || w)) {
                    write_char = ch;
                    // aceita com e sem resposta; prefere sem resposta se suportar
                    ch.setWriteType(wnr ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                            : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
                if (notify_char == null && n) notify_char = ch;
            }
            // Returning false makes the library treat the device as unsupported.
            boolean ok = write_char != null && notify_char != null;
            Log.d(TAG, "PO2: escrita=" + (write_char != null ? write_char.getUuid() : "nenhuma")
                    + " notificacao=" + (notify_char != null ? notify_char.getUuid() : "nenhuma")
                    + " -> suportado=" + ok);
            return ok;
        }

        @Override
        protected boolean isOptionalServiceSupported(final BluetoothGatt gatt) {
            return super.isOptionalServiceSupported(gatt);
        }

        @Override
        protected void initialize() {
            // The atomic queue runs the MTU request and the notification enable back to back, with
            // no other queued request in between. 23 is the default BLE ATT MTU, which leaves
            // 20-byte chunks for sendCmd.
            beginAtomicRequestQueue()
                    .add(requestMtu(23).with((device, mtu) -> log(Log.INFO,
                            "MTU set to " + mtu)).fail((device, status) -> log(Log.WARN,
                            ": " + status)))
                    .add(enableNotifications(notify_char)).done(device -> log(Log.INFO,
                            "Target initialized")).enqueue();
            setNotify();
        }

        @Override
        protected void onDeviceDisconnected() {
            // Without this reset, the null guards in isRequiredServiceSupported would keep the
            // characteristic objects from the previous connection.
            write_char = null;
            notify_char = null;
        }

        @Override
        protected void onServicesInvalidated() { }

    }

}
