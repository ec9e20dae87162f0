/*
 * Runnable that dismisses dialog 3 and shows a long toast reporting that track info is
 * unavailable.
 */
package com.galnevex.btsfakelovemv;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable 
{
    private final Audio354667 owner;
    
    TrackInfoToastRunnable(Audio354667 owner)
    {
        this.owner = owner;
    }
    
    @Override
    public final void run() 
    {
        owner.removeDialog(3);
        // The owner is passed as the Toast's Context, so Audio354667 must be a Context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
