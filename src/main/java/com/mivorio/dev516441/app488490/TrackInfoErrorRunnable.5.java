package com.mivorio.dev516441.app488490;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio114336 radio;
    final AudioItem item;

    TrackInfoErrorRunnable(Radio114336 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run()
    {
        radio.removeDialog(3);
        radio.releaseWifiLock();
        radio.setScreenTimeoutLong();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.setTrackInfoText();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
