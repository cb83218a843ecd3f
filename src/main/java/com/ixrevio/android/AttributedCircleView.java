package com.ixrevio.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a filled circle with a border, a centred label and an optional rectangle border, with all
 * of these read from XML attributes.
 */
public class AttributedCircleView extends View
{
	private Paint mPaint;
	private float textSize;
	
	private int circleCol, 
			labelCol, circleBorderCol, rectBorderCol;
	private float circleBorderWidth, rectBorderWidth;

	private String circleText;
	
	public AttributedCircleView(Context context) 
	{
		super(context);
		init();
	}
	
	public AttributedCircleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AttributedCircleView, 0, 0);
		try
		{
			circleText = a.getString(R.styleable.AttributedCircleView_circleLabel);

			//ensure that the label is not null
			if (circleText == null)
			{
				// onDraw passes the label straight to drawText, so a missing attribute becomes an
				// empty label rather than null.
				circleText = "";
			}

			//get the text size
			textSize = a.getDimension(R.styleable.AttributedCircleView_textSize,
							          0);

			//get the background colour for the circle
			circleCol = a.getInteger(R.styleable.AttributedCircleView_circleColor,
							         0);

			//get the border colour for the circle
			circleBorderCol = a.getInteger(R.styleable.AttributedCircleView_circleBorderColor,
									       0);

			//get the border width for the circle
			circleBorderWidth = a.getFloat(R.styleable.AttributedCircleView_circleBorderWidth, 
										   0);

			//get the colour for the rectangle border
			rectBorderCol = a.getInteger(R.styleable.AttributedCircleView_rectBorderColor,
											0);

			//get the width for the rectangle border
			rectBorderWidth = a.getFloat(R.styleable.AttributedCircleView_rectBorderWidth, 
										   0);

			//get the colour for the label text
			labelCol = a.getInteger(R.styleable.AttributedCircleView_labelColor,
							        0);
		}
		finally
		{
			a.recycle();
			// Runs whether or not reading the attributes succeeded, so the minimum size and the
			// paint are set up after the TypedArray is recycled.
			init();
		}
	}


	public void init()
	{
		//ensure a minimum width and height is drawn
		setMinimumHeight(200);
		setMinimumWidth(200);

	    mPaint = new Paint();
	}


	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		//calculate half the width and half the height
		int iXCentre = getMeasuredWidth() / 2;
		int iYCentre = getMeasuredHeight() / 2;

		int iRadius = 0;
		//get the radius of the circle based on the smaller of the X or Y values
		if (iXCentre > iYCentre)
		{
			// The radius is 20 px inside the smaller half-dimension. For example, a 300x200 view
			// has centres 150 and 100, giving a radius of 80.
			iRadius = iYCentre - 20;
		}
		else
		{
			iRadius = iXCentre - 20;
		}

	    mPaint.setAntiAlias(true);  

	    mPaint.setStyle(Paint.Style.FILL); 
	    mPaint.setColor(circleCol);
	    canvas.drawCircle(iXCentre, iYCentre, iRadius, mPaint);

	    //set the border colour
	    mPaint.setStyle(Paint.Style.STROKE);
	    mPaint.setStrokeWidth(circleBorderWidth);
	    mPaint.setColor(circleBorderCol);
	    // The border is stroked after the fill so it lies on top; the stroke is centred on the
	    // circle's edge.
	    canvas.drawCircle(iXCentre, iYCentre, iRadius, mPaint);
    
	    mPaint.setColor(labelCol);
    	mPaint.setTextAlign(Paint.Align.CENTER);  
        // The style is still STROKE from the border, so the label is drawn as outlined text at
        // this width.
        mPaint.setStrokeWidth(2.5f);  
        mPaint.setTextSize(textSize);  
        // Shifts the baseline 10 px below the centre.
        canvas.drawText(circleText, iXCentre, iYCentre + 10, mPaint);

        //draw the actual view border
        if ((rectBorderCol != 0) && (rectBorderWidth != 0))
        {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(rectBorderWidth);
            mPaint.setColor(rectBorderCol);
            // The rectangle is inset 10 px from the measured size of the view.
            canvas.drawRect(10, 10, getMeasuredWidth() - 10, getMeasuredHeight() - 10, mPaint);
        }
	}

	/** Various getters and setters for the properties */
	public int getCircleColor()
	{
		return circleCol;
	}

	public int getCircleBorderCol()
	{
		return circleBorderCol;
	}

	public float getCircleBorderWidth()
	{
		return circleBorderWidth;
	}

	public int getLabelColor()
	{
		return labelCol;
	}

	public int getRectBorderCol()
	{
		return rectBorderCol;
	}

	public float getRectBorderWidth()
	{
		return rectBorderWidth;
	}

	public String getLabelText()
	{
		return circleText;
	}

	public float getTextSize()
	{
		return textSize;
	}

	public void setCircleColor(int circleCol)
	{
		this.circleCol = circleCol;
	}

	public void setCircleBorderCol(int circleBorderCol)
	{
		this.circleBorderCol = circleBorderCol;
	}

	public void setLabelColor(int labelCol)
	{
		this.labelCol = labelCol;
	}

	public void setRectBorderCol(int rectBorderCol)
	{
		this.rectBorderCol = rectBorderCol;
	}

	public void setRectBorderWidth(float rectBorderWidth)
	{
		this.rectBorderWidth = rectBorderWidth;
	}

	public void setLabelText(String text)
	{
		this.circleText = text;
	}

	public void setCircleBorderWidth(float circleBorderWidth)
	{
		this.circleBorderWidth = circleBorderWidth;
	}

	public void setTextSize(int iTextSize)
	{
		this.textSize = iTextSize;
	}

	/**
	 * The setters only store values, so call this afterwards. invalidate redraws and requestLayout
	 * remeasures.
	 */
	public void requestRedraw()
    {
            this.invalidate();
            this.requestLayout();
    }

}
