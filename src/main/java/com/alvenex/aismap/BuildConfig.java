// Stands in for the BuildConfig the Android Gradle plugin generates; this Maven build is a debug
// build. Only the field the code reads is kept.
package com.alvenex.aismap;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
