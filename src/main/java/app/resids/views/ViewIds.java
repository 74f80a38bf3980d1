/*
 * Holds four named integer constants, with no methods or other state.
 */
package app.resids.views;

public final class ViewIds {
  public static final int firstViewId = 0x7f09023d;

  public static final int secondViewId = 0x7f09023e;

  public static final int thirdViewId = 0x7f0902c6;

  public static final int fourthViewId = 0x7f0902c7;
}
