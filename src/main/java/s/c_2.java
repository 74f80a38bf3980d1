package s;

/**
 * Generated resource id constant; its value must match the packaged resource table.
 */
public final class c_2 {
    // aapt resource value: 0x7f070058
    public static final int a = 2131165272;
}
