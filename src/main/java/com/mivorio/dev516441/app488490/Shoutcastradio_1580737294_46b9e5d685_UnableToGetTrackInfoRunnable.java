/*
 * Ends a failed track info lookup by removing dialog 3 and showing a long toast. No track info
 * field is touched.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev516441.app488490:
//            Shoutcastradio_1580737294_46b9e5d685

final class Shoutcastradio_1580737294_46b9e5d685_UnableToGetTrackInfoRunnable
    implements Runnable
{

    final Shoutcastradio_1580737294_46b9e5d685 outer;

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();           
    }

    /**
     * Keeps the screen whose dialog is removed and which serves as the toast's context.
     */
    Shoutcastradio_1580737294_46b9e5d685_UnableToGetTrackInfoRunnable(Shoutcastradio_1580737294_46b9e5d685 outer)
    {
        super();
        this.outer = outer;
    }
}
