// Stand-in for the AdMob banner view (outside code, not available here): an empty view that loads no ads.
package com.google.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(final Context context) {
		super(context);
	}
}
