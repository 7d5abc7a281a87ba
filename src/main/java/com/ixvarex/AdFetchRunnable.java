/*
 * Fetches one ad on a worker thread using the parameter string prepared by getDisplayAd. The
 * emulator flag picks test or deploy mode. A non-empty reply body goes to buildResponse; otherwise
 * the shared listener is told of the failure.
 */
package com.ixvarex;

final class AdFetchRunnable implements Runnable {
	final QuMiOffersManager manager;

	AdFetchRunnable(QuMiOffersManager qumiOffersManager) {
		this.manager = qumiOffersManager;
	}
    // 运行请求广告线程，请求并构建广告
	public final void run() {
		String adAsString = null;
		if( QuMiConnectCore.isEmulator )
		{									// ====Test
			adAsString = HttpReporter.sendRequest("http://apt.adserver.example/api/sdk/ad/get?", QuMiOffersManager.displayAdURLParams + "&mode=test");
		}
		else
		{									// ====Deploy
			adAsString = HttpReporter.sendRequest("http://apt.adserver.example/api/sdk/ad/get?", QuMiOffersManager.displayAdURLParams + "&mode=deploy");
		}
		// A null or empty body is reported as a network error, while a body that buildResponse
		// rejects is reported as no ad.
		if (adAsString != null && adAsString.length() != 0) {
				if (!manager.buildResponse(adAsString))
					QuMiOffersManager.displayAdListener.getDisplayAdResponseFailed("No ad to display.");
		} else {
			QuMiOffersManager.displayAdListener.getDisplayAdResponseFailed("Network error.");
		}
	}
}
