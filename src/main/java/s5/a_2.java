package s5;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class a_2 extends AppCompatRadioButton {
    private static final int t = R.style.Widget_MaterialComponents_CompoundButton_RadioButton;
    private static final int[][] u = {new int[]{16842910, 16842912}, new int[]{16842910, -16842912}, new int[]{-16842910, 16842912}, new int[]{-16842910, -16842912}};

    private ColorStateList r;
    private boolean s;

    public a_2(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.radioButtonStyle);
    }

    public a_2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, t), attrs, defStyleAttr);
        Context themedContext = getContext();
        TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(themedContext, attrs, R.styleable.MaterialRadioButton, defStyleAttr, t);
        int tintIndex = R.styleable.MaterialRadioButton_buttonTint;
        if (attributes.hasValue(tintIndex)) {
            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(themedContext, attributes, tintIndex));
        }
        this.s = attributes.getBoolean(R.styleable.MaterialRadioButton_useMaterialThemeColors, false);
        attributes.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.r == null) {
            int checkedColor = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int uncheckedColor = MaterialColors.getColor(this, R.attr.colorOnSurface);
            int baseColor = MaterialColors.getColor(this, R.attr.colorSurface);
            int[][] states = u;
            int[] colors = new int[states.length];
            colors[0] = MaterialColors.layer(baseColor, checkedColor, 1.0f);
            colors[1] = MaterialColors.layer(baseColor, uncheckedColor, 0.54f);
            colors[2] = MaterialColors.layer(baseColor, uncheckedColor, 0.38f);
            colors[3] = MaterialColors.layer(baseColor, uncheckedColor, 0.38f);
            this.r = new ColorStateList(states, colors);
        }
        return this.r;
    }

    @Override 
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.s && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useColors) {
        this.s = useColors;
        CompoundButtonCompat.setButtonTintList(this, useColors ? getMaterialThemeColorsTintList() : null);
    }
}
