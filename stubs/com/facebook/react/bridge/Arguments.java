/*
 * Stand-in for React Native's Arguments: createMap gives a HashMap-backed map that is both Readable
 * and Writable. JS numbers are doubles, so getInt accepts any number. As in React Native, getString
 * is null for a null value and throws for a missing key.
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new HashMapBackedMap();
  }

  private static final class HashMapBackedMap extends HashMap<String, Object> implements WritableMap {
    @Override
    public boolean hasKey(String name) {
      return containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
      return get(name) == null;
    }

    @Override
    public String getString(String name) {
      if (!containsKey(name)) {
        throw new IllegalArgumentException("No such key: " + name);
      }
      return (String) get(name);
    }

    /**
     * A missing key fails here with a NullPointerException from unboxing. React Native's map
     * throws NoSuchKeyException instead, and the same difference holds for getDouble and
     * getBoolean.
     */
    @Override
    public int getInt(String name) {
      return ((Number) get(name)).intValue();
    }

    @Override
    public double getDouble(String name) {
      return ((Number) get(name)).doubleValue();
    }

    @Override
    public boolean getBoolean(String name) {
      return (Boolean) get(name);
    }

    @Override
    public ReadableMap getMap(String name) {
      return (ReadableMap) get(name);
    }

    @Override
    public Dynamic getDynamic(String name) {
      Object value = get(name);
      return () -> (String) value;
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
      Iterator<String> keys = keySet().iterator();
      return new ReadableMapKeySetIterator() {
        @Override
        public boolean hasNextKey() {
          return keys.hasNext();
        }

        @Override
        public String nextKey() {
          return keys.next();
        }
      };
    }

    @Override
    public void putString(String key, String value) {
      put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
      put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
      put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
      put(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
      put(key, value);
    }
  }
}
