package com.eldano.app

/**
 * These tables drive transformData: the table that lists a property name decides which HealthData
 * getter reads it. Repeated entries change nothing, as only membership is tested.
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
 * These are epoch-style long times, which transformData converts to doubles for the bridge.
 */
val accessWithLong = arrayOf(
    "start_time",
    "end_time",
    "create_time",
    "update_time"
)
