/*
 * Receives the outcome of one stream-info request on Radio114412. A failure only records HTML for
 * some codes and shows nothing to the user.
 */
package com.mivorio.dev516441.app488490;

/**
 * Stream info callback bound to one AudioItem. A result is handed back to the Radio114412 instance
 * together with that item.
 */
final class Radio114412_TrackInfoLoadListener
    implements StreamInfoTask.Callback
{

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            // Overwritten on each such failure, so only the latest HTML is kept.
            radio.lastBadHtml = html;
        }
    }

    final Radio114412 radio;
    final AudioItem item;

    Radio114412_TrackInfoLoadListener(Radio114412 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
