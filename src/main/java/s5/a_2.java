package s5;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.s_2;
import androidx.core.widget.d_2;

import com.google.android.material.internal.m_2;

import f5.b_2;
import f5.k_2;
import f5.l_2;

import t5.c_2;

public class a_2 extends s_2 {
    private static final int t = k_2.o;
    private static final int[][] u = {new int[]{16842910, 16842912}, new int[]{16842910, -16842912}, new int[]{-16842910, 16842912}, new int[]{-16842910, -16842912}};

    private ColorStateList r;
    private boolean s;

    public a_2(Context context, AttributeSet attrs) {
        this(context, attrs, b_2.B);
    }

    public a_2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(x5.a_2.c(context, attrs, defStyleAttr, t), attrs, defStyleAttr);
        Context themedContext = getContext();
        TypedArray attributes = m_2.h(themedContext, attrs, l_2.e2, defStyleAttr, t);
        int tintIndex = l_2.f2;
        if (attributes.hasValue(tintIndex)) {
            d_2.c(this, c_2.a(themedContext, attributes, tintIndex));
        }
        this.s = attributes.getBoolean(l_2.g2, false);
        attributes.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.r == null) {
            int checkedColor = l5.a_2.d(this, b_2.h);
            int uncheckedColor = l5.a_2.d(this, b_2.j);
            int baseColor = l5.a_2.d(this, b_2.m);
            int[][] states = u;
            int[] colors = new int[states.length];
            colors[0] = l5.a_2.h(baseColor, checkedColor, 1.0f);
            colors[1] = l5.a_2.h(baseColor, uncheckedColor, 0.54f);
            colors[2] = l5.a_2.h(baseColor, uncheckedColor, 0.38f);
            colors[3] = l5.a_2.h(baseColor, uncheckedColor, 0.38f);
            this.r = new ColorStateList(states, colors);
        }
        return this.r;
    }

    @Override 
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.s && d_2.b(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useColors) {
        this.s = useColors;
        d_2.c(this, useColors ? getMaterialThemeColorsTintList() : null);
    }
}
