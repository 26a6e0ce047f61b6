package com.dorromex.rms_mobile_xdk_flutter;

public final class R {
  private R() {}
}
