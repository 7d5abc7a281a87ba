/*
 * Holds the Context it is given, and has no other state or behaviour.
 */
package com.ixvarex;

import android.content.Context;

final class QuMiOffers {
	final Context context;

	QuMiOffers(Context context) {
		this.context = context;
	}
}
