package s;

/**
 * Generated resource id constant; its value must match the packaged resource table.
 */
public final class d_2 {
    // aapt resource value: 0x7f12010e
    public static final int a = 2131886350;
}
