package com.mivorio.dev516441.app488490;

final class TrackLoadListener implements StreamInfoTask.Callback {

    final Radio114336 radio;
    final AudioItem item;

    TrackLoadListener(Radio114336 $radio, AudioItem $item)
    {
        radio = $radio;
        item = $item;
    }

    @Override
    public void onStreamInfo(StreamInfo info)
    {
        radio.showTrackInfo(item, info);
    }

    @Override
    public void onError(String html, int errorStatus)
    {
        // Only these two error statuses keep the returned html; every other error is ignored.
        if (errorStatus == -3 || errorStatus == -1)
            radio.lastBadHtml = html;
    }
}
