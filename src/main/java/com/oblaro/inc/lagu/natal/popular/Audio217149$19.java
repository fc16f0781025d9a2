package com.oblaro.inc.lagu.natal.popular;

import android.widget.Toast;

final class Audio217149$19
  implements Runnable
{
  final Audio217149 this$0;
  
  Audio217149$19(Audio217149 paramAudio217149)
  {
    this.this$0 = paramAudio217149;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Closes dialog 3 and reports the failure in a long toast (1 is LENGTH_LONG).
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
