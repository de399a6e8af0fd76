package com.mivorio.dev516441.app488490;

final class Radio114325_MediaMetadataCallback implements MetadataCallback {
   final Radio114325 this$0;
   final AudioItem val$item;

   Radio114325_MediaMetadataCallback(Radio114325 radio114325, AudioItem audioitem) {
      super();
      this$0 = radio114325;
      val$item = audioitem;
   }

   /**
    * Dialog 3 is removed before dialog 2 is shown.
    */
   @Override
   public final void onMetadata(MediaMetadata mediaMetadata) {
      this$0.removeDialog(3);
      this$0.trackInfoTask = null;
      this$0.trackInfoTitle = val$item.title;
      // Without metadata the fields are set to empty strings, so the views show blanks instead of
      // values from an earlier track.
      if (mediaMetadata != null) {
         this$0.trackInfoArtist = mediaMetadata.artist;
         this$0.trackInfoAlbum = mediaMetadata.album;
         this$0.trackInfoYear = mediaMetadata.year;
      } else {
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.trackInfoYear = "";
      }
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      // All fields are assigned before the views are updated and the dialog is shown.
      this$0.trackInfoScrollY = 0;
      this$0.showingTrackInfo = true;
      this$0.pendingTrackItem = null;
      this$0.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
