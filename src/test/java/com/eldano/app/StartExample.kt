package com.eldano.app

import com.eldano.app.ring.StandInRing
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android would (MainApplication, MainActivity), prints the native modules that
 * it registered, then does what JS does with a stand-in O2 ring in range: scan, connect, list and
 * read its files. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val setup = RingSetup(o2Ring(
            "20240105221500" to StandInRing.o2File(2024, 1, 5, 22, 15, 3600, 900),
            "20240106230000" to StandInRing.o2File(2024, 1, 6, 23, 0, 120, 120)))
        val app = setup.app
        println("MainActivity is up; React component \"${app.activity.reactDelegate.mainComponentName}\"")
        println("Native modules registered:")
        app.context.nativeModules.forEach { println("  ${it.name} (${it.javaClass.name})") }

        println("VTO2Module.connectToDevice -> onServiceDeployed ${setup.connect()}")
        println("  onDeviceFound ${app.events("onDeviceFound")}")
        setup.module.getInfo()
        val files = setup.last<List<*>>("onGetInfo", 1)
        println("VTO2Module.getInfo -> onGetInfo $files")
        files.forEachIndexed { i, name ->
            setup.module.readFile(name as String)
            val csv = (setup.last<Map<*, *>>("onGeFile", i + 1)["csvString"] as String).lines()
            println("VTO2Module.readFile($name) -> onGeFile, ${csv.size - 2} samples: ${csv.subList(0, 3)}")
        }
        setup.module.disconnect()
        println("VTO2Module.disconnect -> ${app.awaitEvent("onDeviceDisconnected").size} onDeviceDisconnected")
    }
}
