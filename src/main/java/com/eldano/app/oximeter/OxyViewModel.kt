package com.eldano.app.oximeter

import androidx.lifecycle.ViewModel

/** The last data read from an O2 ring. */
class OxyViewModel : ViewModel() {
    @Volatile var info: OxyBleResponse.OxyInfo? = null
    @Volatile var battery: Int = 0
}

/** The O2 ring's connection state. */
class MainViewModel : ViewModel() {
    @Volatile var connected: Boolean = false
}
