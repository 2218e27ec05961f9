package com.galvinix;

public final class R {
  private R() {}
}
