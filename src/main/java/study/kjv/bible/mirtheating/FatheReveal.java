/*
 * Preference subclass that adds no behavior. Its three constructors only pass the context,
 * attributes and default style through to Preference, so it can be inflated from preference XML.
 */
package study.kjv.bible.mirtheating;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class FatheReveal extends Preference {
    public FatheReveal(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public FatheReveal(Context context) {
        super(context);
    }

    public FatheReveal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
