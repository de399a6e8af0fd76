/*
 * Hands the StreamInfoTask result for one AudioItem to Radio114376. Stream info goes with that
 * item to showTrackInfo, and only error codes -3 and -1 change lastBadHtml.
 */
package com.mivorio.dev516441.app488490;

final class Radio114376_TrackInfoLoadListener implements StreamInfoTask.Callback {
   final Radio114376 radio;
   final AudioItem item;

   Radio114376_TrackInfoLoadListener(Radio114376 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      this.radio.showTrackInfo(this.item, info);
   }

   @Override
    public final void onError(String url, final int code) {
      // keep the url for these error codes
      if (code == -3 || code == -1) {
         this.radio.lastBadHtml = url;
      }
   }
}
