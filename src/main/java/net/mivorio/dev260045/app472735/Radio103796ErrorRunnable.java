/*
 * Posted as a Runnable, it closes dialog 3 on radio and shows a long toast saying track info could
 * not be fetched; no track fields change.
 */
package net.mivorio.dev260045.app472735;

import android.widget.Toast;

final class Radio103796ErrorRunnable implements Runnable
{
	final Radio103796 radio;

    Radio103796ErrorRunnable(Radio103796 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dismisses dialog 3.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
