/*
 * Answers a dialog button by dismissing the dialog and doing nothing else, so no download starts
 * from that answer.
 */
package com.ixvarex;

import android.content.DialogInterface;

// 取消下载: closes the dialog, nothing is downloaded
final class CancelClickListener implements DialogInterface.OnClickListener {
	final AdClickListener clickListener;

	CancelClickListener(AdClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
