package com.eldano.app.oximeter.po2

import com.eldano.app.oximeter.toUInt

/** Parâmetros da medição ao vivo. */
class Po2RunParams(bytes: ByteArray) {
    var runStatus = 0          // status de medição
    var sensorState = 0        // estado do sensor
    var spo2 = 0               // SpO₂
    var pi = 0                 // índice de perfusão
    var pr = 0                 // frequência de pulso
    var motion = 0             // informação de movimento
    var batteryState = 0       // estado da bateria
    var battery = 0            // nível da bateria

    init {
        // Under 14 bytes every field stays 0.
        if (bytes.size >= 14) {
            runStatus = bytes[4].toInt() and 0xFF
            sensorState = bytes[5].toInt() and 0xFF
            spo2 = bytes[6].toInt() and 0xFF
            pi = bytes[7].toInt() and 0xFF
            // pr takes two bytes (8 and 9).
            pr = bytes.copyOfRange(8, 10).toUInt()
            // Byte 10 is not read.
            motion = bytes[11].toInt() and 0xFF
            batteryState = bytes[12].toInt() and 0xFF
            battery = bytes[13].toInt() and 0xFF
        }
    }
}
