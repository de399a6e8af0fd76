/*
 * StreamInfoTask callback that pairs one AudioItem with a Radio114349 activity. A StreamInfo
 * result is passed to showTrackInfo for that item. An error never shows anything and at most
 * stores the response text.
 */
package com.mivorio.dev516441.app488490;

final class Radio114349_TrackInfoLoadListener implements StreamInfoTask.Callback {
   final Radio114349 radio;
   final AudioItem item;

   Radio114349_TrackInfoLoadListener(Radio114349 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      this.radio.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String response, int errorCode) {
      // Only error codes -3 and -1 store the response; other codes are ignored.
      if(errorCode == -3 || errorCode == -1) {
         this.radio.lastBadHtml = response;
      }

   }
}
