/*
 * Relays a StreamInfoTask outcome for one captured item. A result goes to radio.showTrackInfo, and
 * a failure never shows anything and at most stores text.
 */
package com.mivorio.dev516441.app488490;

final class Radio114326_TrackInfoLoadListener implements StreamInfoTask.Callback
{

            @Override
            public final void onStreamInfo(StreamInfo streaminfo)
            {
                // The item captured at construction is passed along with the result.
                radio.showTrackInfo(item, streaminfo);
            }

            @Override
            public final void onError(String url, int code)
            {
                // Only codes -3 and -1 keep the string as lastBadHtml; any other error is ignored.
                if (code == -3 || code == -1)
                {
                    radio.lastBadHtml = url;
                }
            }

            final Radio114326 radio;
            final AudioItem item;

        Radio114326_TrackInfoLoadListener(Radio114326 radio114326, AudioItem audioitem)
        {
            radio = radio114326;
            item = audioitem;
        }

}
