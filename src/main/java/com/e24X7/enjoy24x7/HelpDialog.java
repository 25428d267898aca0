/*
 * Shows the help layout inside a dialog fragment. A tap on its close button calls dismiss() to
 * take the dialog down.
 */
package com.e24X7.enjoy24x7;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Tells how the app is used; its button closes it.
 */
public class HelpDialog extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.help_dialog, container, false);
		// Wired on each inflation, so a recreated view gets its own click listener.
		v.findViewById(R.id.help_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		return v;
	}
}
