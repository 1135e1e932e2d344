/*
 * Covers the station list on the main screen and the way back from a station. It checks that the
 * list shows one row per entry in MainActivity.STATIONS, with rows titled from string resources,
 * and that a click on a row starts that station's activity. It then builds that station from the
 * intent the click produced and checks that its home item returns to the main screen and finishes
 * the station.
 */
package net.mivorio.dev260045.app472735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheStationsAndOpensTheChosenOneWhoseUpLeadsBack() {
        AppHost host = new AppHost();
        // An AppHost is made before the activity starts, because the later station screen needs
        // the host's settle step.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) main.findViewById(R.id.stations);
        assertEquals(MainActivity.STATIONS.length, list.getAdapter().getCount());
        int last = MainActivity.STATIONS.length - 1;
        // A row's title is looked up by name at run time: the station's simple class name plus
        // "_activity_title" gives a string resource, so every station class needs a matching
        // string.
        assertEquals(main.getString(main.getResources().getIdentifier(
                MainActivity.STATIONS[last].getSimpleName() + "_activity_title", "string", main.getPackageName())),
                list.getAdapter().getItem(last));

        // Clicks the first row, position 0, with no view and id 0; only the position matters to
        // the started intent.
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.STATIONS[0].getName(), opened.getComponent().getClassName());

        // The station is built from the intent the click produced, so it sees the same extras a
        // real launch would.
        MivorioActivity station = (MivorioActivity) Robolectric.buildActivity(
                MainActivity.STATIONS[0].asSubclass(MivorioActivity.class), opened).setup().get();
        // Lets the station finish its start-up work before the menu is used.
        host.settle();
        // clickMenuItem returns true only if the activity handled the home item.
        assertTrue(shadowOf(station).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(),
                shadowOf(station).getNextStartedActivity().getComponent().getClassName());
        // Going up must both start the main screen and close the station, leaving no second copy
        // of the station behind.
        assertTrue(station.isFinishing());
    }
}
