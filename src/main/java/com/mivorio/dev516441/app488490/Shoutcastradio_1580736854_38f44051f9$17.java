package com.mivorio.dev516441.app488490;

final class Shoutcastradio_1580736854_38f44051f9$17 implements Runnable {
   final Shoutcastradio_1580736854_38f44051f9 outer;
   final AudioItem item;

   Shoutcastradio_1580736854_38f44051f9$17(Shoutcastradio_1580736854_38f44051f9 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Shoutcastradio_1580736854_38f44051f9.access$5200(this.outer);
      Shoutcastradio_1580736854_38f44051f9.access$5400(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Shoutcastradio_1580736854_38f44051f9.access$5000(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
