/*
 * Holds a single named integer constant and has no behaviour.
 */
package app.resids.layouts;

public final class StringIdOne {
  public static final int stringId = 0x7f120114;
}
