/*
 * Holds a single named integer constant and has no behaviour.
 */
package app.resids.misc;

public final class MiscIdOne {
  public static final int id = 0x7f0800d6;
}
