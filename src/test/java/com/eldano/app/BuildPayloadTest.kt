/*
 * Checks that BuildPayload turns Samsung Health HealthData records into maps tagged with the given
 * type, reading only the listed property names and converting each value by a per-property rule.
 */
package com.eldano.app

import com.facebook.react.bridge.WritableNativeArray
import com.samsung.android.sdk.healthdata.HealthData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildPayloadTest {
    private fun props(vararg names: String?) = WritableNativeArray().apply { names.forEach { add(it) } }

    @Test
    fun genericRecordsReadEachPropertyByItsTable() {
        // unknown and the null name get no entry in the expected map, so they are left out.
        val payload = BuildPayload("com.samsung.health.blood_pressure", props("systolic", "pulse", "comment", "start_time", "unknown", null))
        payload.push(HealthData(mapOf("systolic" to 120.5f, "pulse" to 61, "comment" to "ok", "start_time" to 1700000000123L, "unknown" to 1)))
        // The 120.5f float and the start_time long both come back as Double, while pulse stays an
        // Int.
        assertEquals(
            listOf(mapOf("type" to "com.samsung.health.blood_pressure", "systolic" to 120.5, "pulse" to 61, "comment" to "ok",
                "start_time" to 1.700000000123E12)),
            payload.toArray())
    }

    @Test
    fun stepCountAndHeartRateMappings() {
        val steps = BuildPayload("steps", props("total_step", "start_time", "hour", "speed", "pkg_name"))
        // pushStepCount renames columns: total_step becomes the string count, hour becomes uuid,
        // pkg_name a fixed package name, and start_time comes from the 1000L argument, not the
        // record.
        steps.pushStepCount(HealthData(mapOf("total_step" to 4321, "hour" to "uuid-1", "speed" to 3.5f)), 1000L)
        assertEquals(
            mapOf("type" to "steps", "count" to "4321", "start_time" to 1000.0, "uuid" to "uuid-1", "speed" to "0",
                "package_name" to "com.samsung.health.step_count"),
            (steps.toArray() as List<*>)[0])

        val heart = BuildPayload("heart", props("avg_rate", "max", "end_time", "pkg_name"))
        // Heart-rate records map avg_rate to heart_beat_count as a string and take end_time from
        // the 2000L argument.
        heart.pushHeartRate(HealthData(mapOf("avg_rate" to 72, "max" to 150)), 2000L)
        assertEquals(
            mapOf("type" to "heart", "heart_beat_count" to "72", "max" to "0", "end_time" to 2000.0,
                "package_name" to "com.samsung.health.heart_rate"),
            (heart.toArray() as List<*>)[0])
    }
}
