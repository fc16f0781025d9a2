package com.oblaro.inc.lagu.natal.popular;

import android.widget.Toast;

final class Audio217149_UnableToGetTrackInfoRunnable
  implements Runnable
{
  final Audio217149 activity;
  
  Audio217149_UnableToGetTrackInfoRunnable(Audio217149 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio217149.DIALOG_PROGRESS_INDICATOR);
    // Closes the progress dialog and reports the failure in a long toast.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
