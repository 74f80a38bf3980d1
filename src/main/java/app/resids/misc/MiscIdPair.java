/*
 * Holds two named integer constants and has no behaviour.
 */
package app.resids.misc;

public final class MiscIdPair {
  public static final int primaryId = 0x7f1100dc;

  public static final int secondaryId = 0x7f1100dd;
}
