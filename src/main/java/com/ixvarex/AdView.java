package com.ixvarex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

// The banner's place on a screen: shows each ad that QuMiOffersManager fetches, in place of the one before
public class AdView extends FrameLayout implements DisplayAdListener {
	static Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public AdView(Context context) {
		super(context);
		AdView.context = context;
	}

	public void getDisplayAdResponse(final View adView) {
		handler.post(new Runnable() {
			public void run() {
				removeAllViews();
				addView(adView);
			}
		});
	}

	public void getDisplayAdResponseFailed(String error) {
		DebugLog.error("AdView", error);
	}
}
