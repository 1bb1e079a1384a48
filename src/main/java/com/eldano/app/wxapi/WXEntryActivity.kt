/*
 * Logs each intent that starts or reaches this activity under the "WECHAT" tag, hands it to
 * WeChatModule.handleIntent, then closes at once.
 */
package com.eldano.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.theweflex.react.WeChatModule

class WXEntryActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 记录启动时的intent信息
        val intent = getIntent()
        Log.d("WECHAT", "WXEntryActivity onCreate intent=$intent data=${getIntent()?.data} extras=${getIntent()?.extras}")

        WeChatModule.handleIntent(getIntent())
        // Finishing right after the hand-off keeps this activity from staying open.
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent() calls see this one rather than the
        // launch intent.
        setIntent(intent)

        // 记录回调时的intent信息
        val data = intent.data
        val extras = intent.extras
        Log.d("WECHAT", "WXEntryActivity onNewIntent intent=$intent data=$data extras=$extras")

        WeChatModule.handleIntent(intent)
        finish()
    }
}
