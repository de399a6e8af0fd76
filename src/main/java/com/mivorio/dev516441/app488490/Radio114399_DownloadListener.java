package com.mivorio.dev516441.app488490;

/**
 * Ties one AudioItem to its owner so track info for that item reaches the owner.
 */
final class Radio114399_DownloadListener implements ShoutcastInfoTask.DownloadListener {
	final AudioItem item;
	final Radio114399 owner;

	Radio114399_DownloadListener(Radio114399 target, AudioItem value) {
		owner = target;
		item = value;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev516441.app488490.ShoutcastInfoTask.DownloadListener#onTrackInfoAvailable(com.mivorio.dev516441.app488490.TrackInfo)
	 */
	@Override
	public final void onTrackInfoAvailable(TrackInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}
	
	/* (non-Javadoc)
	 * @see com.mivorio.dev516441.app488490.ShoutcastInfoTask.DownloadListener#onBadHtml(java.lang.String, int)
	 */
	@Override
	public final void onBadHtml(String badHtml, int code) {
		// keep the response only for these error codes
		if (code == -3
		    || code == -1) {
			// Any other error code leaves lastBadHtml unchanged.
			owner.lastBadHtml = badHtml;
		}
		
		return;
	}
}
