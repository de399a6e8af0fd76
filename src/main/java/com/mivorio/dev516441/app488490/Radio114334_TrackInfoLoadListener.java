/*
 * StreamInfoTask callback for one AudioItem on a Radio114334 activity. A result is forwarded to
 * showTrackInfo with that item. An error can at most record its text in lastBadHtml and never
 * reaches showTrackInfo.
 */
package com.mivorio.dev516441.app488490;

final class Radio114334_TrackInfoLoadListener
    implements StreamInfoTask.Callback
{
    final AudioItem item;

    Radio114334_TrackInfoLoadListener(Radio114334 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        activity.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 store the message; all other codes are ignored.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    final Radio114334 activity;
}
