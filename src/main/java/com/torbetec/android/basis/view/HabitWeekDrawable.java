package com.torbetec.android.basis.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import com.torbetec.android.basis.R;
import com.torbetec.android.basis.web.data.WebHabitSlot;

/**
 * Draws a week as seven equal cells inside the bounds, highlighting selectedDay and coloring each
 * cell by its slot state; dayButtons must hold at least seven buttons.
 */
public class HabitWeekDrawable extends Drawable {
	
	private WebHabitSlot slot;
	private int selectedDay;
	private Button[] dayButtons;
	
	private Paint orangeFillPaint;
	private Paint orangeStrokePaint;
	private Paint lightFillPaint;
	private Paint lightStrokePaint;
	private Paint whiteFillPaint;
	private Context context;
	
	public HabitWeekDrawable(Context c, WebHabitSlot slot, int selectedDay, Button[] dayButtons) {
		this.slot = slot;
		this.selectedDay = selectedDay;
		this.context = c;
		this.dayButtons = dayButtons;
		lightFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lightFillPaint.setStyle(Paint.Style.FILL);
		lightFillPaint.setColor(c.getResources().getColor(R.color.light_separator));
		
		orangeFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		orangeFillPaint.setStyle(Paint.Style.FILL);
		orangeFillPaint.setColor(c.getResources().getColor(R.color.basis_orange));
		
		lightStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lightStrokePaint.setStyle(Paint.Style.STROKE);
		lightStrokePaint.setStrokeWidth(2);
		lightStrokePaint.setColor(c.getResources().getColor(R.color.light_separator));
		
		whiteFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		whiteFillPaint.setStyle(Paint.Style.FILL);
		whiteFillPaint.setColor(c.getResources().getColor(android.R.color.white));
		
		orangeStrokePaint = new Paint();
		orangeStrokePaint.setStyle(Paint.Style.STROKE);
		orangeStrokePaint.setStrokeWidth(4);
		orangeStrokePaint.setColor(c.getResources().getColor(R.color.basis_orange));
		
	}
	
	@Override
	public void draw(Canvas canvas) {
		int width = getBounds().width();
		int height = getBounds().height();
		// Integer division leaves the remainder to the last cell, which runs to the full width,
		// e.g. width 703 gives 100 px cells and a last cell from 600 to 703.
		int unitWidth = width/7;
		
		//Draw the fill
		RectF fillRect = new RectF(0,0,width,height);
		canvas.drawRoundRect(fillRect, 10, 10, lightFillPaint);
		
		//Draw each day's cell
		for(int i=0;i<7;i++){
			// whiteFillPaint is recolored for each cell: green if performed, grey if a daily score
			// exists, else white; performed takes precedence over unlocked.
			boolean isCompleted = slot.isHabitPerformed(i);
			boolean isSelected = (i == selectedDay);
			boolean wasUnlocked = slot.getDailyScore(i) != null;
			
			//Set the right color of white for the current cell
			if(isCompleted){
				whiteFillPaint.setColor(context.getResources().getColor(R.color.win_green));
				
			} else if(wasUnlocked){
				whiteFillPaint.setColor(context.getResources().getColor(R.color.habit_card_button_grey));
				
			} else {
				whiteFillPaint.setColor(context.getResources().getColor(android.R.color.white));
				
			}
			
			//Now draw the white rounded rectangle
			if(i==0){
				// A selected end cell is an orange rounded rect with a white rounded rect inset 4
				// px, leaving a 4 px border.
				if(isSelected){
					//Draw the thick orange line around the selected cell
					RectF orangeRect = new RectF(0,0,unitWidth-20,height);
					canvas.drawRoundRect(orangeRect, 10, 10, orangeFillPaint);
					//Draw the white fill for the left side
					RectF whiteRect = new RectF(4,4,unitWidth-3,height-4);
					canvas.drawRoundRect(whiteRect, 6, 6, whiteFillPaint);
					//Add in the rectangles for the roundness of the left side only
					canvas.drawLine(unitWidth, 2, unitWidth-30, 2, orangeStrokePaint); //Top
					canvas.drawLine(unitWidth, height-2, unitWidth-30, height-2, orangeStrokePaint); //Bottom
					canvas.drawLine(unitWidth-1, 0, unitWidth-1, height, orangeStrokePaint); //Right
					canvas.drawRect(unitWidth-9, 4, unitWidth-3, height-4, whiteFillPaint); //Right within gap
					
				} else {
					//Draw the basic white background for the cell with a little extra
					//room for the thick orange line around the next cell
					RectF whiteRect = new RectF(2,2,unitWidth-1,height-2);
					canvas.drawRoundRect(whiteRect, 8, 8, whiteFillPaint);
					canvas.drawRect(unitWidth-9, 2, unitWidth-1, height-2, whiteFillPaint);
				}
				
			} else if(i==6){
				if(isSelected){
					//Draw the thick orange line around the selected cell
					RectF orangeRect = new RectF((unitWidth*i)-1,0,width,height);
					canvas.drawRoundRect(orangeRect, 10, 10, orangeFillPaint);
					//Draw the white fill for the right side
					RectF whiteRect = new RectF((unitWidth*i)+3,4,width-4,height-4);
					canvas.drawRoundRect(whiteRect, 6, 6, whiteFillPaint);
					//Add in the rectangles for the roundness of the right side only
					canvas.drawLine((unitWidth*i)-1, 2, (unitWidth*i)+10, 2, orangeStrokePaint); //Top
					canvas.drawLine((unitWidth*i)-1, height-2, (unitWidth*i)+10, height-2, orangeStrokePaint); //Bottom
					canvas.drawLine((unitWidth*i)+1, 0, (unitWidth*i)+1, height, orangeStrokePaint); //Left
					canvas.drawRect((unitWidth*i)+3, 4, (unitWidth*i)+10, height-4, whiteFillPaint); //Left gap fill
				
				} else {
					//Draw the basic white background for the cell with a little extra
					//room for the thick orange line around the next cell
					RectF whiteRect = new RectF((unitWidth*i)+1,2,width-2,height-2);
					canvas.drawRoundRect(whiteRect, 8, 8, whiteFillPaint);
					canvas.drawRect((unitWidth*i)+1, 2, (unitWidth*i)+9, height-2, whiteFillPaint);
					// The separator for cell 6 is drawn here because the general separator check
					// below stops at i < 6.
					if(i-1 != selectedDay){
						//Draw the vertical line along the left side of the cell
						canvas.drawLine(unitWidth*i, 0, unitWidth*i, height, lightStrokePaint);
					}
				}
			
			} else {
				canvas.drawRect((i*unitWidth)+1, 2, (i*unitWidth)+unitWidth-1, height-2, whiteFillPaint);
			}
			//Draw the light vertical line along the left side of the current cell unless
			//directly to the right of the selected cell as it has its own border
			if(i>0 && (i-1)!=selectedDay && i<6){
				canvas.drawLine(unitWidth*i, 0, unitWidth*i, height, lightStrokePaint);
			}
			
			//Draw the orange stroke around center cells
			if(isSelected && i>0 && i<6){
				// Middle cells show selection as a 4 px orange stroke over the cell instead of the
				// inset fill used at the ends.
				canvas.drawRect((i*unitWidth)+1, 2, (i*unitWidth)+unitWidth-1, height-2, orangeStrokePaint);
			}
			
			// Drawing also sets each day button's text color, white on completed cells, so the
			// buttons update only when this drawable is redrawn.
			if(isCompleted){
				dayButtons[i].setTextColor(context.getResources().getColor(android.R.color.white));
			} else {
				dayButtons[i].setTextColor(context.getResources().getColor(R.color.dark_brown));
			}
		}
	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

}
