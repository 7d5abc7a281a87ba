/*
 * Reports a click by reusing the display report, with stat name Clicked.
 */
package com.ixvarex;

// 统计点击事件
final class ClickedStatTask extends DisplayedStatTask {

	ClickedStatTask(QuMiOffersManager manager, String adId, String trackId) {
		super(manager, "Clicked", adId, trackId);
	}
}
