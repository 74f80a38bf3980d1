/*
 * Holds two int constants assigned once in a static initializer.
 */
package ids;

public final class ResourceIds {

    public static final int dialogIcon;
    public static final int dialogIconAlt;
    static {
        dialogIcon = 2131230805;
        dialogIconAlt = 2131230806;
    }

}
