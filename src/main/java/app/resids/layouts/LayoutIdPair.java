/*
 * Holds two named integer constants and has no behaviour.
 */
package app.resids.layouts;

public final class LayoutIdPair {
  public static final int firstLayoutId = 0x7f0c00b8;

  public static final int secondLayoutId = 0x7f0c00d7;
}
