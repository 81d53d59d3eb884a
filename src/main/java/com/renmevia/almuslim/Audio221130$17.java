/*
 * Listener that, once track details are extracted for one AudioItem, closes dialog 3, fills the
 * activity's track-info fields, saves the playlist and opens dialog 2.
 */
package com.renmevia.almuslim;

final class Audio221130$17 implements TrackInfoTask.Listener {
	final Audio221130 activity;
	final AudioItem item;

	Audio221130$17(Audio221130 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void audioTitleWasExtracted(final LocalTrack trackInfo) {
		activity.removeDialog(3);
		activity.hideRefreshAction();
		activity.trackInfoTitle = item.title;
		// A null trackInfo still opens dialog 2, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// All fields and showingTrackInfo are assigned before setupAdapter and showDialog(2) are
		// called.
		activity.savePlaylist();
		activity.showingTrackInfo = true;
		activity.setupAdapter();
		activity.showDialog(2);
	}
}
