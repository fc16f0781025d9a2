package com.oblaro.inc.lagu.natal.popular;

import android.widget.Toast;

final class Audio217164$19 implements Runnable {
    final Audio217164 activity;
    
    Audio217164$19(Audio217164 audio217164) {
        this.activity = audio217164;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
