package com.torbetec.android.basis.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.torbetec.android.basis.R;

/**
 * This view is meant to be a drop in horizontal breadcrumb style page indicator.
 * 
 */
public class PageIndicatorStrip extends View {
	
	private Bitmap activeIcon;
	private Bitmap defaultIcon;
	private int currentPage = 1;
	private int pageCount;
	private int iconWidth;
	private final int spacing = 10;

	public PageIndicatorStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadIcons();
	}

	public PageIndicatorStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadIcons();
	}

	public PageIndicatorStrip(Context context) {
		super(context);
		loadIcons();
	}
	
	/**
	 * Loads the default active and inactive breadcrumb icons
	 */
	private void loadIcons(){
		activeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.navigation_breadcrumb_on);
		defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.navigation_breadcrumb_off);
		// Every icon is spaced by the default icon's width, so the active icon is assumed to be
		// the same size.
		iconWidth = defaultIcon.getWidth();
	}
	
	/**
	 * Sets the page currently being presented and the total number of pages.
	 * 
	 * The view is redrawn afterwards.
	 * 
	 * @param newPage
	 */
	public void setPage(int newPage, int numPages){
		// Page indices are zero-based: valid pages run from 0 to numPages - 1.
		if(numPages < 1){
			throw new IllegalArgumentException("numPages can't be < 1");
		}
		else if(newPage < 0 || newPage >= numPages){
			throw new IndexOutOfBoundsException(String.format("Page index %d is invalid. NumPages=%d",
					newPage,numPages));
		}
		pageCount = numPages;
		currentPage = newPage;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Centers the row, e.g. 3 icons 12 px wide with spacing 10 need 56 px, so on a 200 px
		// canvas drawing starts at x = 72.
		int pointsLength = (pageCount*iconWidth)+((pageCount-1)*spacing);
		int x = ((canvas.getWidth()-pointsLength)/2);
		// Before setPage is called pageCount is 0, so nothing is drawn.
		for(int i=0;i<pageCount;i++){
			if(i==currentPage){
				canvas.drawBitmap(activeIcon,x,0,null);
			} else {
				canvas.drawBitmap(defaultIcon,x,0,null);
			}
			x+= iconWidth+spacing;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//make our height equal to the icon sizes
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = defaultIcon.getHeight();
		setMeasuredDimension(width, height);
	}
	
	//
	// Setters
	//

	public void setActivePageIcon(int resourceId){
		// Neither setter redraws or remeasures the view; call setPage or invalidate afterwards.
		activeIcon = BitmapFactory.decodeResource(getResources(), resourceId);
	}

	public void setDefaultPageIcon(int resourceId){
		defaultIcon = BitmapFactory.decodeResource(getResources(),resourceId);
		iconWidth = defaultIcon.getWidth();
	}

}
