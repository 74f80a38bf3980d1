/*
 * Text view that paints a translucent black box behind each laid-out line before drawing the text
 * itself.
 */
package study.kjv.bible.mirtheating;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class NumberTheir extends AppCompatTextView {

    public NumberTheir(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null) {
            final int lineCount = layout.getLineCount();
            Rect bounds = new Rect();

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            // An alpha of 200 out of 255 leaves the boxes slightly see-through.
            paint.setAlpha(200);

            float bottomSpacingAdd;
            // the index advances inside the body; the last line gets no extra spacing
            for (int i = 0; i < lineCount; ) {
                bounds.top = getLayout().getLineTop(i);
                // Each box extends 10 pixels past its line's left and right edges.
                bounds.left = (int) (getLayout().getLineLeft(i) - 10);
                bounds.right = (int) getLayout().getLineRight(i) + 10;
                // With two lines, the first box's bottom is raised by the layout's extra line
                // spacing and the last box's is not, since ++i equals lineCount only there; i - 1
                // then refers to the line just measured.
                bottomSpacingAdd = ++i == lineCount ? 0 : getLayout().getSpacingAdd();
                bounds.bottom = (int) (getLayout().getLineBottom(i - 1) - bottomSpacingAdd);
                canvas.drawRect(bounds, paint);
            }
        }
        // super.draw runs after the boxes so the text lands on top of them.
        super.draw(canvas);
    }
}
