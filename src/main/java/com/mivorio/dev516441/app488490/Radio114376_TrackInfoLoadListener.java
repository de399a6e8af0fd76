package com.mivorio.dev516441.app488490;

final class Radio114376_TrackInfoLoadListener implements StreamInfoTask.Callback {
   final Radio114376 radio;
   final AudioItem item;

   Radio114376_TrackInfoLoadListener(Radio114376 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo html) {
      this.radio.showTrackInfo(this.item, html);
   }

   @Override
    public final void onError(String html, final int n) {
      // keep the response for these error codes
      if (n == -3 || n == -1) {
         this.radio.lastBadHtml = html;
      }
   }
}
