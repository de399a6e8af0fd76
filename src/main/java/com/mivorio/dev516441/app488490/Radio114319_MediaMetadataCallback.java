/*
 * Turns a metadata result for one captured item into the radio's track info state. It clears the
 * request references currentTask and pendingTrackItem, sets the display fields and shows dialog 2
 * in place of dialog 3.
 */
package com.mivorio.dev516441.app488490;

final class Radio114319_MediaMetadataCallback implements MetadataCallback {

  /**
   * Fills the track info fields from the metadata, then shows dialog 2. Null metadata sets artist,
   * album and year to empty strings, so values from an earlier track do not remain.
   */
  @Override
  public final void onMetadata(MediaMetadata mediametadata)
  {
    radio.removeDialog(3);
    radio.currentTask = null;
    radio.trackInfoTitle = item.title;
    if (mediametadata != null)
    {
      radio.trackInfoArtist = mediametadata.artist;
      radio.trackInfoAlbum = mediametadata.album;
      radio.trackInfoYear = mediametadata.year;
    } else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    // Shoutcast text is always emptied here, with or without metadata.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    // pendingTrackItem is cleared only after the fields have been read from the captured item.
    radio.pendingTrackItem = null;
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }

	Radio114319_MediaMetadataCallback(Radio114319 radio, AudioItem audioItem) {
    this.radio = radio;
    item = audioItem;
	}

  private final Radio114319 radio;
  private final AudioItem item;
}
