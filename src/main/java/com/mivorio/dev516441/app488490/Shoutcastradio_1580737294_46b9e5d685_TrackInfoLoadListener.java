/*
 * Connects a StreamInfoTask to the outer screen for one item. Results go to showTrackInfo with
 * that item, and some failures record the URL in lastInvalidInfoUrl.
 */
package com.mivorio.dev516441.app488490;

// Referenced classes of package com.mivorio.dev516441.app488490:
//            Shoutcastradio_1580737294_46b9e5d685, StreamInfoTask, AudioItem, StreamInfo

final class Shoutcastradio_1580737294_46b9e5d685_TrackInfoLoadListener
    implements StreamInfoTask.Callback
{

    final Shoutcastradio_1580737294_46b9e5d685 outer;
    final AudioItem item;

    @Override
    public final void onStreamInfo(StreamInfo result)
    {
        // Also reached after onError, with StreamInfo.empty(), because StreamInfoTask always
        // follows an error with onStreamInfo.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String recentUrl, int resultCode)
    {
        // Only result codes -3 and -1 record the URL in lastInvalidInfoUrl. Other failure codes
        // leave it as it was.
        if (resultCode == -3 || resultCode == -1)
            outer.lastInvalidInfoUrl = recentUrl;
    }

    Shoutcastradio_1580737294_46b9e5d685_TrackInfoLoadListener(Shoutcastradio_1580737294_46b9e5d685 outer, AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }
}
