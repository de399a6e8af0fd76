package com.mivorio.dev516441.app488490;

final class Radio114397_ErrorTrackInfoTask implements Runnable {
   final Radio114397 owner;
   final AudioItem item;

   Radio114397_ErrorTrackInfoTask(Radio114397 radio, AudioItem item) {
      this.owner = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);

      Radio114397.dismissLoadingDialog(this.owner);

      // Stopped before the fields are filled, unlike the metadata path, which stops it after
      // binding.
      Radio114397.stopTrackInfoTimer(this.owner);

      this.owner.trackInfoTitle = this.item.title;
      // Only the title and description come from the item; the rest are cleared.
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Radio114397.bindTrackInfoViews(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);

      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
