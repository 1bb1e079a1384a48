/*
 * Launching WXEntryActivity with a callback intent hands that intent to WeChatModule and finishes
 * the activity. An intent delivered later through newIntent is handed over too and becomes the
 * activity's intent.
 */
package com.eldano.app

import android.content.Intent
import android.net.Uri
import com.eldano.app.wxapi.WXEntryActivity
import com.theweflex.react.WeChatModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    @Test
    fun callbacksGoToWeChatAndTheActivityFinishes() {
        // handledIntents lives on the class, so it is cleared before the test counts its entries.
        WeChatModule.handledIntents.clear()
        val launch = Intent(Intent.ACTION_VIEW, Uri.parse("wx123://oauth?code=first"))
        val controller = Robolectric.buildActivity(WXEntryActivity::class.java, launch).create()
        assertEquals(listOf("wx123://oauth?code=first"), WeChatModule.handledIntents.map { it.dataString })
        assertTrue(controller.get().isFinishing)

        val callback = Intent(Intent.ACTION_VIEW, Uri.parse("wx123://oauth?code=second"))
        controller.newIntent(callback)
        assertEquals("wx123://oauth?code=second", WeChatModule.handledIntents.last().dataString)
        assertEquals(callback, controller.get().intent)
    }
}
