/*
 * Draws a single pointer bitmap centered over one of seven equal columns, as in a week strip, with
 * the column chosen by setDayIndex. The bitmap comes from the pointer XML attribute and also sets
 * the view's height.
 */
package com.torbetec.android.basis.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.torbetec.android.basis.R;

public class HabitCardPointer extends View {
	
	private Bitmap pointerBitmap;
	private int pointerOffset;
	private int dayIndex;
	
	public HabitCardPointer(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs,R.styleable.PointerView);
		int pointerResourceId = styledAttributes.getResourceId(R.styleable.PointerView_pointer, 0);
		styledAttributes.recycle();
		// A resource id of 0 means no pointer attribute was given; the bitmap then stays null and
		// nothing is drawn.
		if(pointerResourceId != 0) {
			pointerBitmap = BitmapFactory.decodeResource(context.getResources(), pointerResourceId);
            // Half the bitmap width, so that the pointer's center, not its left edge, lands on the
            // column center.
            pointerOffset = pointerBitmap.getWidth()/2;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(pointerBitmap != null){
			int unitWidth = getWidth()/7;
            int unitMiddle = unitWidth/2;
			// For example, with width 700, dayIndex 3 and a bitmap 20 wide: unit 100, middle 50,
			// start 300 + 50 - 10 = 340.
			int startPoint = unitWidth*dayIndex + unitMiddle - pointerOffset;
			canvas.drawBitmap(pointerBitmap,startPoint,0,null);
		}
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Height comes from the bitmap; without a pointer resource nothing is drawn, so it is 0.
        int height = pointerBitmap != null ? pointerBitmap.getHeight() : 0;
        setMeasuredDimension(width, height);
    }

    public void setDayIndex(int dayIndex){
		this.dayIndex = dayIndex;
	}
}
