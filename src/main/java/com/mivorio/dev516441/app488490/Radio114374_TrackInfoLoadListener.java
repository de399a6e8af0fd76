/*
 * Receives the StreamInfoTask result for one AudioItem and hands it to Radio114374. Successful
 * stream info goes to showTrackInfo together with the item given at construction, and two error
 * codes store the error string.
 */
package com.mivorio.dev516441.app488490;

final class Radio114374_TrackInfoLoadListener implements StreamInfoTask.Callback
{
    final Radio114374 radio;
    final AudioItem item;

    Radio114374_TrackInfoLoadListener(Radio114374 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only error codes -3 and -1 keep the url in lastBadHtml. Any other code leaves the
        // previous value.
        if (code == -3 || code == -1)
        {
            radio.lastBadHtml = url;
        }
    }
}
