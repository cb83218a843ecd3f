/*
 * An editable text view drawn like ruled notepaper: onDraw fills the paper color, rules one line
 * per text line that fits, then draws the text.
 */
package com.ixrevio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.ixrevio.android.R;

public class NoteEditText extends ELabEditText {
    private Paint linePaint;
    private int paperColor;

    public NoteEditText(Context context) {
        super(context);
        init();
    }

    public NoteEditText(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public NoteEditText(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init();
    }

    /**
     * Every constructor calls this, so the paint and paper color are ready before the first
     * onDraw.
     */
    private void init() {
        // Create the paint to be used for drawing the lines
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(getResources().getColor(R.color.notepad_line));
        paperColor = getResources().getColor(R.color.notepad_paper);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the paper
        canvas.drawColor(paperColor);
        int width = getMeasuredWidth();
        int bottom = getMeasuredHeight();

        // Format the paper a bit
        int lineHeight = getLineHeight();
        // Integer division drops a partial last line: a 470 px tall view with 40 px lines gets 11
        // lines.
        int numberOfLines = bottom / lineHeight;
        int left = getTotalPaddingLeft();
        int right = width - getTotalPaddingRight();
        int offset = getPaddingTop();

        // Draw the lines
        for (int i = 1; i <= numberOfLines; i++) {

            canvas.drawLine(left, i * lineHeight + offset + 1, right, i * lineHeight + offset + 1,
                    linePaint);
        }


        // Called last so the text is painted over the paper and lines, not under them.
        super.onDraw(canvas);
    }
}
