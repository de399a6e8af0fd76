package com.mivorio.dev516441.app488490;

/**
 * Forwards stream info results for one AudioItem to radio.
 */
final class TrackInfoDownloadCallback implements StreamInfoTask.Callback
{
	final Radio114389 radio;
	final AudioItem item;

	TrackInfoDownloadCallback(Radio114389 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		radio.trackInfoReceived(item, streamInfo);
	}

	/**
	 * Keeps the html for the error codes -3 and -1.
	 */
	@Override
	public final void onStreamInfoError(String badHtml, int errorCode)
    {
    	// Only these two codes store badHtml in radio.lastBadHtml. Other errors are ignored.
    	if ((errorCode == -3) || (errorCode == -1)) {
    		radio.lastBadHtml = badHtml;
    	}
	}

}
