/*
 * FrameLayout that treats each child's margins, width and height as units of a base canvas and
 * scales them to its real size. The base is 1280x800 in landscape and 800x1280 otherwise.
 * onMeasure and onLayout use the same ratio, base size divided by actual size, so a child is laid
 * out at the size it was measured. Children must carry the inner LayoutParams, which the generate
 * and check overrides ensure.
 */
package com.obnevo.chgkd;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class PercentLayout extends FrameLayout {
	private float _base_width = 1280;
	private float _base_height = 800;

	public PercentLayout(Context context) {
		super(context);
	}

	public PercentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.PercentLayout);
		// A value of -1 marks the attribute as absent, and only a missing base_width triggers the
		// orientation defaults below.
		_base_width = arr.getInteger(R.styleable.PercentLayout_base_width, -1);
		_base_height = arr.getInteger(R.styleable.PercentLayout_base_height, -1);
		if (_base_width == -1) {
			switch (this.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
			case Configuration.ORIENTATION_SQUARE:
				_base_width = 1280;
				_base_height = 800;
				break;
			default:
				_base_width = 800;
				_base_height = 1280;
				break;
			}
		}
		arr.recycle();
	}

	public PercentLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// This is base units per pixel. For example, base 1280 on a 640-pixel-wide layout gives 2,
		// so leftMargin 100 places the child at 50 px and width 300 becomes 150 px, with +0.5
		// rounding to nearest.
		float ppx = _base_width / this.getWidth();
		float ppy = _base_height / this.getHeight();
		
		for(int i = 0; i < this.getChildCount(); i++) {
			View v = this.getChildAt(i);
			int nl = ((LayoutParams)v.getLayoutParams()).leftMargin;
			int nt = ((LayoutParams)v.getLayoutParams()).topMargin;
			nl = (int)(nl / ppx + 0.5);
			nt = (int)(nt / ppy + 0.5);
			// Gravity is ignored, and position comes only from the scaled margins.
			v.layout(nl, nt, 
					(int)(v.getLayoutParams().width / ppx + 0.5) + nl, 
					(int)(v.getLayoutParams().height / ppy + 0.5) + nt);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// FrameLayout first fixes this view's own measured size, which the ratios below depend on.
		// Each child is then remeasured at its exact scaled size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		float ppx = _base_width / this.getMeasuredWidth();
		float ppy = _base_height / this.getMeasuredHeight();

		for(int i = 0; i < this.getChildCount(); i++) {
			View v = this.getChildAt(i);
			int wspec = MeasureSpec.makeMeasureSpec((int)(v.getLayoutParams().width / ppx + 0.5), MeasureSpec.EXACTLY);
			int hspec = MeasureSpec.makeMeasureSpec((int)(v.getLayoutParams().height / ppy + 0.5), MeasureSpec.EXACTLY);
			v.measure(wspec, hspec);
		}
	}
	
	@Override
	public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(this.getContext(), attrs);
	}
	
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// This keeps the LayoutParams casts in onLayout valid.
		return p instanceof LayoutParams;
	}
	
	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p instanceof MarginLayoutParams ? (MarginLayoutParams) p : new MarginLayoutParams(p));
	}

	@Override
	protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	public class LayoutParams extends FrameLayout.LayoutParams {
		private int position = -1;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public LayoutParams(MarginLayoutParams source) {
			super(source);
		}
	}
}
