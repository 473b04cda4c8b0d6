/*
 * A TextView whose typeface comes from an asset font file, named by the styled fontPath attribute
 * or else a built-in default. Font loading is skipped in the layout editor preview.
 */
package renlato.overshare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import renlato.overshare.R;

public class Label extends TextView {

	private String fontStr;
	
	public Label(Context context) {
		this(context, null);
	}
	
	public Label(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}
	
	public Label(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
		 
	    TypedArray a = context.obtainStyledAttributes(attrs,
	            R.styleable.LabelAttr);
	 
	    // The attribute is read as a font asset path.
	    fontStr = a.getString(R.styleable.LabelAttr_fontPath);
	    
	    // Recycling before init is allowed because init only reads the string already copied into
	    // fontStr.
	    a.recycle();
	    init();
	}
	
	private void init() {
		if (!isInEditMode())
		{
		    Typeface tf;
		    // With no fontPath attribute set, the default asset font is used.
		    if (fontStr == null)
		    	tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/CALIFB.TTF");
		    else
		    	tf = Typeface.createFromAsset(getContext().getAssets(), fontStr);
	
		    this.setTypeface(tf);
		}
	}
}
