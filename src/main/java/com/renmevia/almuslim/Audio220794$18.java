/*
 * Fallback that shows track info with only the item's title and description, blanking the other
 * fields; it rebuilds the adapter before setting those fields and saving the playlist.
 */
package com.renmevia.almuslim;

final class Audio220794$18 implements Runnable
{
	final Audio220794 audio;

	final AudioItem item;

	Audio220794$18(Audio220794 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.hideRefreshAction();
		audio.setupAdapter();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.savePlaylist();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
