package com.renlavel.renlavel;

public final class R {
  private R() { /* no instances */ }
}
