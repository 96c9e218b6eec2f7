package com.dranovio.attendee;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
