/*
 * Inflates the terms-of-use layout and, when its agree button is tapped, calls the listener given
 * through setOnAgreementListener. A tap while no listener is set does nothing, so the host must
 * set one before the user can get past this screen.
 */
package com.e24X7.enjoy24x7;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The terms of use, shown on the first start; Agree hands on to the listener.
 */
public class Eula_Fragement extends Fragment {

	public interface OnAgreementListener {
		public void onAgreementClicked();
	}

	/**
	 * Null until set. A later call to setOnAgreementListener replaces the earlier listener.
	 */
	private OnAgreementListener mAgreementListener;

	public void setOnAgreementListener(OnAgreementListener listener) {
		mAgreementListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.eula_fragment, container, false);
		v.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mAgreementListener != null)
					mAgreementListener.onAgreementClicked();
			}
		});
		return v;
	}
}
