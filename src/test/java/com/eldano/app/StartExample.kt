package com.eldano.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android would (MainApplication, MainActivity) and prints the native modules
 * that it registered. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val app = launchApp()
        println("MainActivity is ${app.controller.get().lifecycleState()}; component \"${app.activity.reactDelegate.mainComponentName}\"")
        println("Native modules registered:")
        app.context.nativeModules.forEach { println("  ${it.name} (${it.javaClass.name})") }
    }
}

private fun MainActivity.lifecycleState() = if (isFinishing) "finishing" else "running"
