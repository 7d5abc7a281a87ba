/*
 * Receives a fetched ad's view, or an error message when the fetch fails.
 */
package com.ixvarex;

import android.view.View;

public interface DisplayAdListener {

	void getDisplayAdResponse(View adView);

	void getDisplayAdResponseFailed(String error);
}
