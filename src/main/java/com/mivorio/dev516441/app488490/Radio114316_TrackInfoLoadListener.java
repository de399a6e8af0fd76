/*
 * Routes a StreamInfoTask result for one captured item to the radio. Errors never show anything
 * and at most store text in lastBadHtml.
 */
package com.mivorio.dev516441.app488490;

final class Radio114316_TrackInfoLoadListener implements StreamInfoTask.Callback
{
    final /* synthetic */ Radio114316 radio;
    private final /* synthetic */ AudioItem item;
    
    Radio114316_TrackInfoLoadListener(final Radio114316 radio114316, final AudioItem item) {
        this.radio = radio114316;
        this.item = item;
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only codes -3 and -1 keep the returned HTML; other errors leave lastBadHtml unchanged.
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = lastBadHtml;
        }
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        // The item captured at construction is passed along with the result.
        this.radio.showTrackInfo(this.item, streamInfo);
    }
}
