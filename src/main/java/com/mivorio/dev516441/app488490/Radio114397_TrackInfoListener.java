package com.mivorio.dev516441.app488490;

final class Radio114397_TrackInfoListener implements StreamInfoTask.Callback {
   final Radio114397 owner;
   final AudioItem item;

   Radio114397_TrackInfoListener(Radio114397 radio, AudioItem item) {
      this.owner = radio;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      Radio114397.showTrackInfo(this.owner, this.item, info);
   }

   @Override
   public final void onError(String response, int code) {
      // Only codes -3 and -1 keep the response text on the owner; every other error is dropped.
      if(code == -3 || code == -1) {
         this.owner.lastBadHtml = response;
      }

   }
}
