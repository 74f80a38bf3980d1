/*
 * Single-instance enum whose register method wraps the given object in a WeakReference.
 */
package study.kjv.bible.mirtheating;

import java.lang.ref.WeakReference;

public enum ListenerHolder {
    INSTANCE;

    public void register(Object listener) {
        new WeakReference<>(listener);
    }
}
