/*
 * Holds a single named integer constant and has no behaviour.
 */
package app.resids.layouts;

public final class LayoutIdOne {
  public static final int layoutId = 0x7f0400e9;
}
