/*
 * Picks one of four bundled font files from a view's attributes and returns a Typeface for it.
 * Each file is cached in a static map keyed by asset path, so it is loaded from assets only once
 * per process.
 */
package com.torbetec.android.basis.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.torbetec.android.basis.R;

import java.util.Hashtable;

public class TypefaceLoader {
    private static final Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

    public static Typeface loadFont(Context context, AttributeSet attrs) {
        String fontFace = "fonts/MuseoSans_300.otf";
        
        // With no attributes the 300 weight regular face is used. A fontWeight of 500 selects the
        // 500 family, and any other value keeps the 300 family. A textStyle of exactly "italic"
        // picks the italic variant.
        if (attrs != null && attrs.getAttributeCount() > 0) {
	        String styleString = attrs.getAttributeValue("http://schemas.android.com/apk/res/android","textStyle");
	        
	        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.BasisTextViewStyle);
	        int fontWeight = styledAttrs.getInt(R.styleable.BasisTextViewStyle_fontWeight, 0);
	        // Both values have already been read, so the TypedArray can go back to the system
	        // pool; it must not be read after recycle.
	        styledAttrs.recycle();
	
	        if ( fontWeight == 500 ){
	        	fontFace = "italic".equals(styleString) ? "fonts/MuseoSans_500_Italic.otf" : "fonts/MuseoSans_500.otf";
	        } else if ("italic".equals(styleString)) {
	        	fontFace = "fonts/MuseoSans_300_Italic.otf";
	        }
        }

        // The check and the put run under the map's lock, so two threads cannot both create and
        // store the same font.
        synchronized (fontCache) {
            if (!fontCache.containsKey(fontFace)) {
                Typeface font = Typeface.createFromAsset(context.getAssets(), fontFace);
                fontCache.put(fontFace, font);
            }
        }
 
        return (fontCache.get(fontFace));
    }
}
