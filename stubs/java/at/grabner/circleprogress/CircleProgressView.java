// Stand-in for at.grabner.circleprogress.CircleProgressView (the circle progress library, not served), with the
// members this app calls: setTextMode, setMaxValue, setValue, setText. It draws a ring whose coloured share is
// value / maxValue, starting at the top and going clockwise, and the text in its middle.
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class CircleProgressView extends View {
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private TextMode textMode = TextMode.TEXT;
    private float maxValue = 100f;
    private float value;
    private String text = "";

    public CircleProgressView(Context context) {
        this(context, null);
    }

    /**
     * Colours come only from the theme here. The layout attributes in attrs reach View alone,
     * whereas the library's view also reads its own styled attributes, such as bar colour, text
     * mode and max value.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int accent = themeColor(context, androidx.appcompat.R.attr.colorAccent, Color.rgb(0x1e, 0x88, 0xe5));
        barPaint.setColor(accent);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        rimPaint.setColor((accent & 0x00ffffff) | 0x33000000);
        rimPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(themeColor(context, android.R.attr.textColorPrimary, Color.BLACK));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private static int themeColor(Context context, int attr, int fallback) {
        TypedValue tv = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, tv, true)) return fallback;
        if (tv.resourceId != 0) {
            return context.getResources().getColorStateList(tv.resourceId, context.getTheme()).getDefaultColor();
        }
        return tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT ? tv.data : fallback;
    }

    public void setTextMode(TextMode textMode) {
        this.textMode = textMode;
        invalidate();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(w, h);
        if (size <= 0) return;
        float stroke = size * 0.08f;
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float r = (size - stroke) / 2f;
        ring.set(cx - r, cy - r, cx + r, cy + r);
        rimPaint.setStrokeWidth(stroke);
        barPaint.setStrokeWidth(stroke);
        canvas.drawOval(ring, rimPaint);
        float share = maxValue > 0 ? Math.max(0f, Math.min(1f, value / maxValue)) : 0f;
        canvas.drawArc(ring, -90f, 360f * share, false, barPaint);
        if (textMode == TextMode.TEXT) {
            textPaint.setTextSize(size * 0.2f);
            canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        }
    }
}
