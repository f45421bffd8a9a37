/*
 * EditText that, outside the layout editor, turns on subpixel text and uses the typeface
 * TypefaceLoader picks from its XML attributes.
 */
package com.torbetec.android.basis.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

import com.torbetec.android.basis.util.TypefaceLoader;

public class BasisEditText extends EditText {
	
	public BasisEditText(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    // Edit mode is skipped so that layout previews render without the custom font.
	    if (!isInEditMode()) {
	    	super.setPaintFlags(getPaintFlags()|Paint.SUBPIXEL_TEXT_FLAG);
	        super.setTypeface(TypefaceLoader.loadFont(context, attrs));	        
	    }
	}
	
}
