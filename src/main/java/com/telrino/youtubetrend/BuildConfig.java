package com.telrino.youtubetrend;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
