/*
 * Runs when a track's tags are extracted: it clears dialog 3, copies the item and tag fields into
 * the activity, saves the playlist, rebuilds the adapter and shows dialog 2.
 */
package com.renmevia.almuslim;

final class Audio220794$17 implements TrackInfoTask.Listener
{
	final Audio220794 audio;

	final AudioItem item;

	Audio220794$17(Audio220794 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void audioTitleWasExtracted(LocalTrack trackInfo)
	{
		audio.removeDialog(3);
		audio.hideRefreshAction();
		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.savePlaylist();
		audio.showingTrackInfo = true;
		audio.setupAdapter();
		audio.showDialog(2);
	}
}
