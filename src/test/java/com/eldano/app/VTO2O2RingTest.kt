package com.eldano.app

import com.eldano.app.ring.StandInRing
import com.facebook.react.bridge.Promise
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VTO2O2RingTest {
    @Test
    fun discoveryAndLink() {
        val setup = RingSetup(o2Ring())
        assertEquals(mapOf("encryption" to "none"), setup.connect())
        assertEquals(mapOf("name" to "O2Ring 0042", "uuid" to "C8:2F:00:00:00:42"), setup.app.events("onDeviceFound").single())
        assertEquals(true, Promise().also(setup.module::isServiceDeployed).value)
        assertEquals(mapOf("name" to "O2Ring 0042", "uuid" to "C8:2F:00:00:00:42"),
            Promise().also(setup.module::retriveConnectedPeriphral).value)
        setup.module.disconnect()
        setup.app.awaitEvent("onDeviceDisconnected")
        assertEquals(false, Promise().also(setup.module::isServiceDeployed).value)
    }

    @Test
    fun infoAndFiles() {
        val setup = RingSetup(o2Ring(
            "20240105221500" to StandInRing.o2File(2024, 1, 5, 22, 15, 3600, 900),
            "20240106230000" to StandInRing.o2File(2024, 1, 6, 23, 0, 3601, 3600)))
        org.robolectric.shadows.ShadowLog.stream = System.out
        setup.module.setDebugLogEnabled(true)
        setup.connect()
        setup.module.getInfo()
        assertEquals(listOf("20240105221500", "20240106230000"), setup.last<List<*>>("onGetInfo", 1))
        val info = Promise().also(setup.module::getDeviceInfo).value as Map<*, *>
        assertEquals("2231B0042", info["sn"])
        setup.module.readFile("20240105221500")
        val file = setup.last<Map<*, *>>("onGeFile", 1)
        val lines = (file["csvString"] as String).lines()
        assertEquals("hora,spo2,hr,ac_v_s", lines[0])
        assertEquals("2024-01-05 22:15:00,90,60,0", lines[1])
        assertEquals("2024-01-05 22:15:04,91,61,1", lines[2])
        setup.module.readFile("20240106230000")
        val second = (setup.last<Map<*, *>>("onGeFile", 2)["csvString"] as String).lines()
        assertEquals("2024-01-06 23:00:01,91,61,1", second[2])
    }
}
