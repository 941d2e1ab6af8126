/*
 * An empty holder; its nested permission class declares no members.
 */
package com.huawei.anyoffice.mail;

public final class Manifest {
  public static final class permission {
  }
}
