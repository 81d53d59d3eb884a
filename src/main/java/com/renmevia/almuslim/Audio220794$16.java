/*
 * Resolution callback bound to one activity and one item: success passes the item and the resolved
 * track to showTrackInfo, and an error may store its message in the activity's lastBadHtml.
 */
package com.renmevia.almuslim;

final class Audio220794$16 implements TrackCallback.ResolveListener
{
	final Audio220794 audio;

	final AudioItem item;

	Audio220794$16(Audio220794 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResolved(ResolvedTrack track)
	{
		audio.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String message, int httpResponseCode)
	{
		// Only these codes keep the message. Others are dropped.
		switch (httpResponseCode)
		{
			default:
				break;
			case TrackCallback.ERROR_MALFORMED:
			case TrackCallback.ERROR_NOT_STATUS_PAGE:
				audio.lastBadHtml = message;
				break;
		}
	}
}
