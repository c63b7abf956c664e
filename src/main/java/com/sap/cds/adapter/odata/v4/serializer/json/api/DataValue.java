/*
 * Wraps an optional value where null can still count as present; absence is one shared instance.
 */
package com.sap.cds.adapter.odata.v4.serializer.json.api;

public class DataValue<V> {

  // shared sentinel for "no value"; hasValue() checks identity against it
  private static DataValue<?> NOOP = new DataValue<Object>(null);

  private final V value;

  private DataValue(V value) {
    this.value = value;
  }

  /**
   * Each call makes a new instance, so even value(null) makes hasValue() return true.
   */
  public static <V> DataValue<V> value(V value) {
    return new DataValue<V>(value);
  }

  public static <V> DataValue<V> noValue() {
    return (DataValue<V>) NOOP;
  }

  public boolean hasValue() {
    return this != NOOP;
  }

  public V value() {
    return value;
  }
}
