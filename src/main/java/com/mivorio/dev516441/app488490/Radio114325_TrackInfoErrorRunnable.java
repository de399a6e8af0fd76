package com.mivorio.dev516441.app488490;

final class Radio114325_TrackInfoErrorRunnable implements Runnable {
   final Radio114325 this$0;
   final AudioItem val$item;

   Radio114325_TrackInfoErrorRunnable(Radio114325 radio114325, AudioItem audioitem) {
      super();
      this$0 = radio114325;
      val$item = audioitem;
   }

   /**
    * This is the path without metadata. Title and description come from the item and every other
    * field is cleared before dialog 2 is shown.
    */
   @Override
   public final void run() {
      this$0.removeDialog(3);
      this$0.trackInfoTask = null;
      this$0.pendingTrackItem = null;
      this$0.trackInfoTitle = val$item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      this$0.trackInfoScrollY = 0;
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
