/*
 * A ListView that draws its children like a plain ListView but swallows any
 * IndexOutOfBoundsException from that drawing, so the error never leaves dispatchDraw.
 */
package com.ralbelor.shruti.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ListView;

public class FixedListView extends ListView {

	public FixedListView(Context context) {
		super(context);
	}

	public FixedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Only IndexOutOfBoundsException is caught; any other exception from drawing still
		// propagates.
		try {
			super.dispatchDraw(canvas);
		} catch (IndexOutOfBoundsException e) {
			// drawing errors from a changing adapter are ignored
		}
	}

}
