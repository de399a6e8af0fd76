package com.mivorio.dev516441.app488490;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio114323 radio;

    final AudioItem item;

    TrackInfoErrorRunnable(Radio114323 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Unlike the metadata path, the dialog is prepared before the fields are filled. Only the
        // title and description come from the item.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.loadTrackInfoViews();
        radio.showingTrackInfo = true;

        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
