/*
 * Exposes the app's custom permission name as a constant string.
 */
package com.ralbelor.shruti;

public final class Manifest {

  public static final class permission {
    public static final String ACCESS_DATA = "com.ralbelor.shruti.ACCESS_DATA";
  }
}
