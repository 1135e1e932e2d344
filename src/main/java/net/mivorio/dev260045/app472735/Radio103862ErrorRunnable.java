/*
 * Runnable that removes dialog id 3 from the given Radio103862 activity and then shows a long
 * toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app472735;

import android.widget.Toast;

final class Radio103862ErrorRunnable implements Runnable
{
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio,
               R.string.unable_to_get_track_info,
               Toast.LENGTH_LONG).show();
    }

    Radio103862ErrorRunnable(Radio103862 radio)
    {
        this.radio = radio;
    }

    final Radio103862 radio;
}
