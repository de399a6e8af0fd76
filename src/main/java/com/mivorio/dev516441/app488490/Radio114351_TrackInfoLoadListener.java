/*
 * StreamInfoTask callback that binds one AudioItem to a Radio114351 activity. onStreamInfo passes
 * the result and that item to showTrackInfo. onError never calls it and can only replace
 * lastBadHtml.
 */
package com.mivorio.dev516441.app488490;

    final class Radio114351_TrackInfoLoadListener implements StreamInfoTask.Callback
{
    final Radio114351 radio;
    final AudioItem item;

    Radio114351_TrackInfoLoadListener(Radio114351 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Only error codes -3 and -1 keep the message in lastBadHtml. Other codes leave it
        // unchanged.
        if (errorCode == -3 || errorCode == -1)
            radio.lastBadHtml = errorMessage;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        radio.showTrackInfo(item, streamInfo);
    }
}
