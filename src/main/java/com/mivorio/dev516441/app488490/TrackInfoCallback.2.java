package com.mivorio.dev516441.app488490;

final class TrackInfoCallback implements MetadataCallback {

    final Radio114336 radio;
    final AudioItem item;

    TrackInfoCallback(Radio114336 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onMetadata(MediaMetadata _delegate)
    {
        radio.removeDialog(3);
        radio.releaseWifiLock();
        radio.trackInfoTitle = item.title;
        if (_delegate != null)
        {
            radio.trackInfoArtist = _delegate.artist;
            radio.trackInfoAlbum = _delegate.album;
            radio.trackInfoYear = _delegate.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.setTrackInfoText();
        radio.showingTrackInfo = true;
        radio.setScreenTimeoutLong();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
