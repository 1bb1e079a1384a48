// Stand-in for the Samsung Health SDK's HealthData: one record's values by key.
package com.samsung.android.sdk.healthdata;

import java.util.HashMap;
import java.util.Map;

public class HealthData {
  private final Map<String, Object> mValues;

  public HealthData(Map<String, ?> values) {
    mValues = new HashMap<>(values);
  }

  public float getFloat(String key) {
    Object v = mValues.get(key);
    return v instanceof Number ? ((Number) v).floatValue() : 0f;
  }

  public int getInt(String key) {
    Object v = mValues.get(key);
    return v instanceof Number ? ((Number) v).intValue() : 0;
  }

  public long getLong(String key) {
    Object v = mValues.get(key);
    return v instanceof Number ? ((Number) v).longValue() : 0L;
  }

  public String getString(String key) {
    Object v = mValues.get(key);
    return v == null ? null : v.toString();
  }
}
