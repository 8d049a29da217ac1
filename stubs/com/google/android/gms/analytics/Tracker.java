/*
 * Stand-in for Google Play services (not served as a jar). Analytics tracker: each
 * hit it sends is recorded in sent, with the tracking id under "tid".
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Tracker {

	public static final List<Map<String, String>> sent = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> hit) {
		hit.put("tid", trackingId);
		sent.add(hit);
	}
}
