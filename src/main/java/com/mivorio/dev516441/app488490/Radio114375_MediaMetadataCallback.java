/*
 * Applies a metadata read for one AudioItem to Radio114375's track fields and then opens dialog 2
 * to show them, after closing dialog 3 and clearing metadataTask.
 */
package com.mivorio.dev516441.app488490;

final class Radio114375_MediaMetadataCallback implements MetadataCallback {
	Radio114375_MediaMetadataCallback(Radio114375 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata) {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.trackTitle = item.title;
		// Without metadata, artist, album and year are blanked so values from an earlier track are
		// not shown.
		if (metadata != null) {
		outer.trackArtist = metadata.artist;
		outer.trackAlbum = metadata.album;
		outer.trackYear = metadata.year;
		} else {
		    outer.trackArtist = "";
		    outer.trackAlbum = "";
		    outer.trackYear = "";
		}
		// Emptied on both branches, since this path never supplies Shoutcast info.
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.trackInfoScrollY = 0;
		// Set before showDialog(2). Title and description always come from the item, never from
		// the metadata.
		outer.trackInfoShown = true;
		// pendingTrack is cleared last, right before dialog 2 opens. The error runnable clears it
		// before the fields instead.
		outer.pendingTrack = null;
		outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	final Radio114375 outer;

	final AudioItem item;
}
