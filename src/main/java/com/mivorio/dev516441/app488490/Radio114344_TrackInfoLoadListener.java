/*
 * StreamInfoTask callback that holds one Radio114344 activity and one AudioItem. A successful
 * StreamInfo goes to showTrackInfo with that item. onError never shows anything and can only
 * overwrite lastBadHtml with its String argument.
 */
package com.mivorio.dev516441.app488490;

final class Radio114344_TrackInfoLoadListener implements StreamInfoTask.Callback {

    final Radio114344 radio;

    final AudioItem item;

    Radio114344_TrackInfoLoadListener(final Radio114344 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(final String streamInfo, final int error) {
        // Only error codes -3 and -1 keep the returned string in lastBadHtml. Any other code has
        // no effect.
        if (error == -3 || error == -1) {
            this.radio.lastBadHtml = streamInfo;
        }
    }
}
