package com.ixvarex;

import java.util.TimerTask;

// 定时刷新banner广告: fetches the next ad for the same listener
final class BannerRefreshTask extends TimerTask {
	final QuMiOffersManager manager;

	BannerRefreshTask(QuMiOffersManager manager) {
		this.manager = manager;
	}

	public final void run() {
		manager.getDisplayAd(QuMiOffersManager.displayAdListener);
	}
}
