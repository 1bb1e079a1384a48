/*
 * Turns Samsung Health HealthData records into an array of maps that can be passed over the React
 * Native bridge. The constructor fixes the data type and the property names to read. Each push
 * call converts one record into a map and appends it to the shared payload, and toArray hands back
 * that array. push picks a getter from the top-level name lists, while pushStepCount and
 * pushHeartRate first store a timestamp and then build maps with renamed keys.
 */
package com.eldano.app

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.samsung.android.sdk.healthdata.HealthData

class BuildPayload(private val type: String,propertiesArray: ReadableArray) {
    /**
     * Grows by one map per push call and is never cleared, so an instance accumulates every record
     * pushed to it.
     */
    var payload: WritableArray = Arguments.createArray();
    var properties: ArrayList<String> = arrayListOf();
    public var syncId: String = "";
    /**
     * Set by pushStepCount and pushHeartRate just before transforming, and kept afterwards; every
     * time key in those maps gets this one value.
     */
    var timestamp: Long = 0;

    init {
        // Null entries are dropped. A name given twice is kept twice, but the second write to the
        // same map key just overwrites the first.
        for (i in 0..propertiesArray.size() - 1) {
            val prop = propertiesArray.getString(i)
            Log.d("ReactNative", "add prop to property list: " + prop)
            if (prop != null) {
                properties.add(prop)
            }
        }
    }

    /**
     * The four name lists below share no entries, so each property is read with at most one
     * getter, and names in none of them add nothing. Floats and longs are both stored as doubles
     * because the bridge map has no long type.
     */
    fun transformData(data: HealthData): WritableMap {
        val obj = Arguments.createMap()


        obj.putString("type", type);
        Log.d("ReactNative", "transforming data")
        properties.forEach {
            run {
                if (accessWithFloat.contains(it)) {
                    obj.putDouble(it, data.getFloat(it).toDouble())
                }
                if (accessWithInt.contains(it)) {
                    obj.putInt(it, data.getInt(it))
                }
                if (accessWithString.contains(it)) {
                    obj.putString(it, data.getString(it))
                }
                if (accessWithLong.contains(it)) {
                    obj.putDouble(it, data.getLong(it).toDouble())
                }
            }
        }
        Log.d("ReactNative", "Finish this block " + obj)
        return obj
    }
     /**
      * Keys differ from the property names: total_step is read as a string under "count", hour
      * becomes "uuid", and pkg_name becomes a fixed "package_name". For example, after
      * pushStepCount(data, 1700) both start_time and end_time appear as 1700.0. Speed, distance
      * and calorie are written as "0" whatever the record holds.
      */
     fun transformDataStepCount(data: HealthData): WritableMap {
        val obj = Arguments.createMap()


        obj.putString("type", type);
        Log.d("ReactNative", "transforming data")
         properties.forEach {
             run {
                 // A name with no branch adds no key.
                 when (it) {
                     "total_step" -> obj.putString("count", data.getString(it))
                    "start_time" -> obj.putDouble("start_time", timestamp.toDouble())
                    "end_time" -> obj.putDouble("end_time", timestamp.toDouble())
                    "update_time" -> obj.putDouble("update_time", timestamp.toDouble())
                    "create_time" -> obj.putDouble("create_time", timestamp.toDouble())
                    "hour" -> obj.putString("uuid", data.getString(it))
                    "sample_position_type" -> obj.putString(it, data.getString(it))
                    "speed" -> obj.putString(it, "0")
                    "distance" -> obj.putString(it, "0")
                     "calorie" -> obj.putString(it, "0")
                     "pkg_name" -> obj.putString("package_name", "com.samsung.health.step_count")

                }
            }
        }
        Log.d("ReactNative", "Finish this block " + obj)
        return obj
    }

    /**
     * Works like the step-count map: avg_rate is read as a string under "heart_beat_count", hour
     * becomes "uuid", and the time keys take the stored timestamp. min, max and heart_rate are
     * written as "0" whatever the record holds.
     */
    fun transformDataHeartRate(data: HealthData): WritableMap {
        val obj = Arguments.createMap()


        obj.putString("type", type);
        Log.d("ReactNative", "transforming data")
        properties.forEach {
            run {
                when (it) {
                    "start_time" -> obj.putDouble("start_time", timestamp.toDouble())
                    "end_time" -> obj.putDouble("end_time", timestamp.toDouble())
                    "min" -> obj.putString("min", "0")
                    "update_time" -> obj.putDouble("update_time", timestamp.toDouble())
                    "create_time" -> obj.putDouble("create_time", timestamp.toDouble())
                    "hour" -> obj.putString("uuid", data.getString(it))
                    "sample_position_type" -> obj.putString(it, data.getString(it))
                    "max" -> obj.putString(it, "0")
                    "avg_rate" -> obj.putString("heart_beat_count", data.getString(it))
                    "heart_rate" -> obj.putString(it,  "0")
                    "pkg_name" -> obj.putString("package_name", "com.samsung.health.heart_rate")

                }
            }
        }
        Log.d("ReactNative", "Finish this block " + obj)
        return obj
    }

    /**
     * The generic transform ignores the stored timestamp and reads time fields from the record
     * itself.
     */
    public fun push(data: HealthData) {
        val set = this.transformData(data)
        this.payload.pushMap(set)
    }

    /**
     * The field must be set first, because the transform reads it rather than taking a parameter.
     */
    public fun pushStepCount(data: HealthData,timestamp:Long) {
        this.timestamp = timestamp
        val set = this.transformDataStepCount(data)
        this.payload.pushMap(set)
    }

    public fun pushHeartRate(data: HealthData,timestamp:Long) {
        this.timestamp = timestamp
        val set = this.transformDataHeartRate(data)
        this.payload.pushMap(set)
    }

    /**
     * Returns the same array object, not a copy.
     */
    public fun toArray(): WritableArray {
        return this.payload
    }

}

/**
 * Only membership is checked, so repeated names have no effect.
 */
val accessWithFloat = arrayOf(
    "calorie",
    "speed",
    "distance",
    "amount",
    "unit_amount",
    "temperature",
    "systolic",
    "diastolic",
    "mean",
    "max_heart_rate",
    "mean_heart_rate",
    "min_heart_rate",
    "heart_rate",
    "min",
    "max",
    "spo2",
    "heart_rate",
    "temperature",
    "humidity",
    "latitude",
    "longitude",
    "altitude",
    "accuracy",
    "accuracy",
    "latitude",
    "longitude",
    "altitude",
    "uv_index"


)


val accessWithInt = arrayOf(
    "total_step",
    "hour",
    "count",
    "stage",
    "pulse",
    "heart_beat_count",

    )


val accessWithString = arrayOf(
    "datauuid",
    "sleep_id",
    "data_format",
    "comment",
    "comment",

    "pkg_name",

    "sample_position_type",
    "deviceuuid"
)



/**
 * Read with getLong and passed to JavaScript as doubles.
 */
val accessWithLong = arrayOf(
    "start_time",
    "end_time",
    "create_time",
    "update_time"
)
