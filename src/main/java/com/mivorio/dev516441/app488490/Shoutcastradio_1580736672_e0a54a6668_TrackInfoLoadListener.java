/*
 * Links one stream-info request to its item. A failure shows nothing; it only records the message
 * for some codes.
 */
package com.mivorio.dev516441.app488490;

/**
 * Stream info callback bound to one item. Results are passed to the outer activity together with
 * that item.
 */
final class Shoutcastradio_1580736672_e0a54a6668_TrackInfoLoadListener implements StreamInfoTask.Callback {
    final Shoutcastradio_1580736672_e0a54a6668
            radio;
    final AudioItem item;

    Shoutcastradio_1580736672_e0a54a6668_TrackInfoLoadListener(Shoutcastradio_1580736672_e0a54a6668 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Codes -1 and -3 keep the message in lastBadHtml. Code -2 and every other code are
        // ignored.
        switch (code)
        {
        // Listing -2 next to default changes nothing, since it reaches the same break.
        case -2: 
        default:
            break;

        case -3: 
        case -1: 
            // Overwritten on each such failure, so lastBadHtml holds only the latest message.
            radio.lastBadHtml = url;
            break;
        }
    }

}
