package com.renmevia.almuslim;

final class Audio221130$17 implements TrackInfoListener {
	final Audio221130 activity;
	final AudioItem item;

	Audio221130$17(Audio221130 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.stopThrobbing();
		activity.trackInfoTitle = item.title;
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
		activity.writePlaylist();
		activity.showingTrackInfo = true;
		activity.config();
		activity.showDialog(2);
	}
}
