package com.taltatec.carpooling;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
