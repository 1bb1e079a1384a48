package com.eldano.app.oximeter

import org.json.JSONObject

/** Replies of the O2 rings. */
object OxyBleResponse {
    /** The ring's info (command 0x14), an ASCII JSON object with string values. */
    class OxyInfo(bytes: ByteArray) {
        private val json = try { JSONObject(String(bytes, Charsets.US_ASCII).trim { it <= ' ' }) } catch (e: Exception) { JSONObject() }
        val sn: String? = json.optString("SN")
        val model: String = json.optString("Model")
        val hwVersion: String = json.optString("HardwareVer")
        val swVersion: String = json.optString("SoftwareVer")
        val btlVersion: String = json.optString("BootloaderVer")
        val lightingMode: String = json.optString("LightingMode")
        val lightStrength: String = json.optString("LightStr")
        val curState: String = json.optString("CurState")
        val fileList: String = json.optString("FileList")
    }
}
