package com.mivorio.dev516441.app488490;

/**
 * Fills the track-info fields from metadata and the item, then shows dialog 2 in place of dialog
 * 3.
 */
final class TrackMetadataCallback implements MetadataCallback {
	final Shoutcastradio_1580737217_eede31a36a outer;
	final AudioItem item;

	TrackMetadataCallback(Shoutcastradio_1580737217_eede31a36a shoutcastradio_1580737217_eede31a36a,
						  AudioItem item) {
		outer = shoutcastradio_1580737217_eede31a36a;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata) {
		outer.removeDialog(3);
		Shoutcastradio_1580737217_eede31a36a.access$5200(outer);
		outer.trackInfoTitle = item.title;
		// Null metadata clears artist, album and year, so values from an earlier track are never
		// shown.
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Shoutcastradio_1580737217_eede31a36a.access$5000(outer);
		outer.showingTrackInfo = true;
		Shoutcastradio_1580737217_eede31a36a.access$5400(outer);
		outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
