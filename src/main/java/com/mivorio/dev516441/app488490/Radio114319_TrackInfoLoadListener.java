/*
 * Forwards a stream-info result for one captured item to radio.showTrackInfo. On error it shows
 * nothing and at most stores text.
 */
package com.mivorio.dev516441.app488490;

/**
 * Passes stream info for the given item to the radio.
 */
final class Radio114319_TrackInfoLoadListener implements StreamInfoTask.Callback {

	Radio114319_TrackInfoLoadListener(Radio114319 radio, AudioItem audioItem) {
    this.radio = radio;
    item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
    radio.showTrackInfo(item, streaminfo);
	}


	@Override
	public final void onError(String url, int code) {
    // Only codes -3 and -1 keep the returned text in lastBadHtml. Other codes are ignored.
    if (code == -3 || code == -1)
    {
      // A later matching error replaces any text stored earlier.
      radio.lastBadHtml = url;
    }
	}

  private final Radio114319 radio;
  private final AudioItem item;
}
