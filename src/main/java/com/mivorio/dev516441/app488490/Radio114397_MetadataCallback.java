package com.mivorio.dev516441.app488490;

final class Radio114397_MetadataCallback implements MetadataCallback {
   final Radio114397 owner;
   final AudioItem item;

   Radio114397_MetadataCallback(Radio114397 radio, AudioItem item) {
      this.owner = radio;
      this.item = item;
   }

   @Override
   public final void onMetadata(MediaMetadata metadata) {
      // Dialog 3 is removed rather than just dismissed, before dialog 2 is shown at the end.
      this.owner.removeDialog(3);

      Radio114397.dismissLoadingDialog(this.owner);

      this.owner.trackInfoTitle = this.item.title;
      if(metadata != null) {
         this.owner.trackInfoArtist = metadata.artist;
         this.owner.trackInfoAlbum = metadata.album;
         this.owner.trackInfoYear = metadata.year;
      } else {
         // Cleared without metadata, so values from a previously shown track never remain.
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      // Always empty on this path, whether or not metadata arrived.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Radio114397.bindTrackInfoViews(this.owner);
      this.owner.showingTrackInfo = true;
      Radio114397.stopTrackInfoTimer(this.owner);

      // Shown only after every trackInfo field is set and bound.
      this.owner.showDialog(2);

      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
