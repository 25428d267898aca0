/*
 * Stand-in for the ad service's banner view, which can't be had here. It is a plain grey strip
 * that layouts can hold; loadAd shows nothing more and reaches no network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
	}

	public void loadAd(AdRequest adRequest) {
	}
}
