/*
 * Callback for one AudioItem's track lookup: on success the activity shows info for that item, and
 * on error the error text is stored in lastBadHtml only for the two listed codes.
 */
package com.renmevia.almuslim;

final class Audio221130$16 implements TrackCallback.ResolveListener {
	final Audio221130 activity;
	final AudioItem item;

	Audio221130$16(Audio221130 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResolved(ResolvedTrack track) {
		activity.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String error, int httpResponseCode) {
		// only these codes keep the error text
		switch (httpResponseCode) {
			case TrackCallback.ERROR_MALFORMED:
			case TrackCallback.ERROR_NOT_STATUS_PAGE:
				activity.lastBadHtml = error;
				break;
			default:
				break;
		}
	}
}
