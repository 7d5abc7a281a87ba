/*
 * Reports one ad event as a GET whose path ends with the stat name and whose query is the shared
 * display parameters plus ad_id and track_id; the server's answer is not used.
 */
package com.ixvarex;

// 上报广告浏览数据
class DisplayedStatTask implements Runnable {
	final QuMiOffersManager manager;
	private final String stat;
	private final String adId;
	private final String trackId;

	/**
	 * Without a stat name the report is a Displayed one; subclasses pass their own.
	 */
	DisplayedStatTask(QuMiOffersManager manager, String adId, String trackId) {
		this(manager, "Displayed", adId, trackId);
	}

	DisplayedStatTask(QuMiOffersManager manager, String stat, String adId, String trackId) {
		this.manager = manager;
		this.stat = stat;
		this.adId = adId;
		this.trackId = trackId;
	}

	public final void run() {
		DebugLog.debug(manager.tag, "report " + stat + " ad_id=" + adId);
		HttpReporter.sendRequest("http://apt.adserver.example/api/sdk/stat/" + stat + "?", QuMiOffersManager.displayAdURLParams + "&ad_id=" + adId + "&track_id=" + trackId);
	}
}
