package net.mivorio.dev260045.app472735;

import android.widget.Toast;

final class Radio103811$18 implements Runnable {
    final net.mivorio.dev260045.app472735.Radio103811 this$0;
    
    Radio103811$18(final net.mivorio.dev260045.app472735.Radio103811 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        // Removes dialog 3 and shows only a long toast; no track info dialog is opened.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
