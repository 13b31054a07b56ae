package com.appbrain.t;

import com.appbrain.o.s;

public enum d implements s.a_2 {
  INTEGRITY_ONLY(1);

  public final int a() {
    return this.b;
  }

  /**
   * Maps 1 to INTEGRITY_ONLY; any other value yields null rather than an exception.
   */
  public static d a(int value) {
    switch(value) {
      case 1:
        return INTEGRITY_ONLY;
      default:
        return null;
    }
  }

  // the value map is created once and not kept
  static {
    new s.b_2() {
    };
  }

  private d(int value) {
    this.b = value;
  }

  private final int b;
}
