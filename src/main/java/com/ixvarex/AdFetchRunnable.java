package com.ixvarex;

final class AdFetchRunnable implements Runnable {
	final QuMiOffersManager manager;

	AdFetchRunnable(QuMiOffersManager qumiOffersManager) {
		this.manager = qumiOffersManager;
	}
    // 运行请求广告线程，请求并构建广告
	public final void run() {
		String urlAdAsString = null;
		if( QuMiConnectCore.isEmulator )
		{									// ====Test
			urlAdAsString = HttpReporter.sendRequest("http://apt.adserver.example/api/sdk/ad/get?", QuMiOffersManager.displayAdURLParams + "&mode=test");
		}
		else
		{									// ====Deploy
			urlAdAsString = HttpReporter.sendRequest("http://apt.adserver.example/api/sdk/ad/get?", QuMiOffersManager.displayAdURLParams + "&mode=deploy");
		}
		if (urlAdAsString != null && urlAdAsString.length() != 0) {
				if (!manager.buildResponse(urlAdAsString))
					QuMiOffersManager.displayAdListener.getDisplayAdResponseFailed("No ad to display.");
		} else {
			QuMiOffersManager.displayAdListener.getDisplayAdResponseFailed("Network error.");
		}
	}
}
