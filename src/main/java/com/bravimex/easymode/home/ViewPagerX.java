/*
 * A ViewPager whose interception override only calls the superclass, so it handles touches like
 * the plain pager.
 */
package com.bravimex.easymode.home;

import android.support.v4.view.ViewPager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerX extends ViewPager{
	

	public ViewPagerX(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
    }
}
