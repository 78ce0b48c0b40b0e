/*
 * Holds a handler, context, executor service and two maps per instance, plus a static object and
 * set that every instance shares.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.internal.hv;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class ImageManager {
	Handler d;
	Context c;
	ExecutorService e;
	hv g;
	static final Object a = new Object();
	static HashSet b = new HashSet<>();
	Map h;
	Map i;
	b_2 f;
}
