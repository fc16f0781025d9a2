/*
 * Failure path of the metadata lookup: the progress dialog is removed, then a long toast says the
 * track info couldn't be obtained; no track-info field or other dialog changes.
 */
package com.oblaro.inc.lagu.natal.popular;

import android.widget.Toast;

final class Audio217164_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio217164 activity;
    
    Audio217164_UnableToGetTrackInfoRunnable(Audio217164 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(Audio217164.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
