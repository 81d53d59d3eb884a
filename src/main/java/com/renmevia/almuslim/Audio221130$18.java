/*
 * Runnable that closes dialog 3 and opens dialog 2 for one AudioItem using only its title and
 * description, with every other track-info field empty.
 */
package com.renmevia.almuslim;

final class Audio221130$18 implements Runnable {
	final Audio221130 activity;
	final AudioItem item;

	Audio221130$18(Audio221130 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideRefreshAction();
        // Here setupAdapter is called before the fields and showingTrackInfo are set.
        activity.setupAdapter();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.savePlaylist();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
