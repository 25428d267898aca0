/*
 * Keeps one ad view shared by every caller: it is inflated and loaded on the first request, and
 * each request detaches it from its current parent so the caller can add it.
 */
package com.e24X7.enjoy24x7;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class CommonAdFooter {
	static AdView mAdView;
	Context ctx;
	static int height=0;
	
	static LayoutInflater LInflater;
	
	public static AdView getAdLayout(Context ctx){
		
		if(mAdView==null){
			LInflater = LayoutInflater.from(ctx);
			mAdView = (AdView) LInflater.inflate(R.layout.adlayout, null).findViewById(R.id.adView);
    				
    		     AdRequest adRequest = new AdRequest.Builder().build();
    		     mAdView.loadAd(adRequest);
    		     // Before the view has been laid out its height is 0.
    		     height = mAdView.getHeight();
		}
		if(mAdView!=null && mAdView.getParent()!=null){
			height = mAdView.getHeight();
			((ViewGroup)mAdView.getParent()).removeView(mAdView);
		}
		return mAdView;
	}
	
	/**
	 * Detaches the shared view without discarding it, so a later getAdLayout reuses it.
	 */
	public static void removeAdLayout(Context ctx){
		if(mAdView!=null && mAdView.getParent()!=null){
			height = mAdView.getHeight();
			((ViewGroup)mAdView.getParent()).removeView(mAdView);
		}
	}
}
