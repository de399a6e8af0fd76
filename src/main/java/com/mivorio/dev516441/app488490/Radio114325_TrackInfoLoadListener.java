package com.mivorio.dev516441.app488490;

final class Radio114325_TrackInfoLoadListener implements StreamInfoTask.Callback {
   final Radio114325 this$0;
   final AudioItem val$item;

   Radio114325_TrackInfoLoadListener(Radio114325 radio114325, AudioItem audioitem) {
      super();
      this$0 = radio114325;
      val$item = audioitem;
   }

   @Override
   public final void onError(String s, int reason) {
      // Only reasons -3 and -1 keep the text; every other error is dropped.
      if (reason == -3 || reason == -1)
         this$0.lastBadTrackInfoHtml = s;
   }

   @Override
   public final void onStreamInfo(StreamInfo streamInfo) {
      this$0.showTrackInfo(val$item, streamInfo);
   }
}
