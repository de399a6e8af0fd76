/*
 * Connects a StreamInfoTask to the outer screen for one item. A result goes to showTrackInfo, and
 * some failures record the failing URL in lastBadUrl.
 */
package com.mivorio.dev516441.app488490;

/**
 * Callback for a stream info request on one item; success hands the item and the info back to the
 * outer class.
 */
final class Shoutcastradio_1580736854_38f44051f9_TrackInfoLoadListener implements StreamInfoTask.Callback {
   final Shoutcastradio_1580736854_38f44051f9 outer;
   final AudioItem item;

   Shoutcastradio_1580736854_38f44051f9_TrackInfoLoadListener(Shoutcastradio_1580736854_38f44051f9 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      // This also runs after onError, with StreamInfo.empty(), because StreamInfoTask always
      // follows an error with onStreamInfo.
      this.outer.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String url, int errorCode) {
      // Only error codes -3 and -1 record the URL; any other code leaves lastBadUrl
      // unchanged.
      if(errorCode == -3 || errorCode == -1) {
         // In StreamInfoTask, -1 means the answer was not HTTP and -3 means the page was not a
         // status page.
         this.outer.lastBadUrl = url;
      }

   }
}
