/*
 * Stream-info callback for one captured item. A result is shown through radio.showTrackInfo, and
 * an error at most stores text in lastBadTrackInfoHtml.
 */
package com.mivorio.dev516441.app488490;

final class Radio114325_TrackInfoLoadListener implements StreamInfoTask.Callback {
   final Radio114325 radio;
   final AudioItem item;

   Radio114325_TrackInfoLoadListener(Radio114325 radio114325, AudioItem audioitem) {
      super();
      radio = radio114325;
      item = audioitem;
   }

   @Override
   public final void onError(String url, int reason) {
      // Only reasons -3 and -1 keep the text; every other error is dropped.
      if (reason == -3 || reason == -1)
         radio.lastBadTrackInfoHtml = url;
   }

   @Override
   public final void onStreamInfo(StreamInfo streamInfo) {
      radio.showTrackInfo(item, streamInfo);
   }
}
