/*
 * Tracks the drawer's open state in mExpanded. The constructor claims SlidingDrawer's own open and
 * close callbacks; each one first sets the flag and then forwards to this class's listener, if
 * any. The flag is therefore already up to date when a listener runs.
 */
package com.e24X7.enjoy24x7;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * The drawer at the bottom of CategoryExplorer. SlidingDrawer does the work; mExpanded follows
 * whether it is open, and the listeners are told after it.
 */
public class MultiDirectionSlidingDrawer extends SlidingDrawer {

	public interface OnDrawerOpenListener {
		public void onDrawerOpened();
	}

	public interface OnDrawerCloseListener {
		public void onDrawerClosed();
	}

	/**
	 * Package-private, so other classes in this package can read it. It stays false until the
	 * first open callback.
	 */
	boolean mExpanded;
	private OnDrawerOpenListener mOpenListener;
	private OnDrawerCloseListener mCloseListener;

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Registered on super directly. The same-named setters below take this class's interfaces
		// and only store them; handing a SlidingDrawer listener to the inherited setter would
		// displace this tracking.
		super.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				mExpanded = true;
				if (mOpenListener != null)
					mOpenListener.onDrawerOpened();
			}
		});
		super.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				mExpanded = false;
				if (mCloseListener != null)
					mCloseListener.onDrawerClosed();
			}
		});
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
		mOpenListener = listener;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
		mCloseListener = listener;
	}
}
