/*
 * Boots the app under Robolectric, walks from the station list to one station screen and its first
 * row, and prints what each screen shows. The constructor ties the AudioService component to the
 * binder of one already-created instance, so every bind from the screens reaches that object.
 * settle() alternates idling the main looper with delivering the service starts the app queued. It
 * routes AudioService starts to that instance and runs each IntentService subclass to the end on
 * its own worker looper. start() calls settle() after each step, so posted work and queued starts
 * finish before print() reads the views.
 */
package net.mivorio.dev260045.app472735;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import shoutcast.StationServer;

/**
 * The app's start under Robolectric, its host here (README "Start"):
 * {@code mvn -B -q test -Dtest=AppHost [-Dstation=RadioNNNNNN]}. It plays the system's part, binding
 * the screens to one AudioService and running the services they start, with the station server
 * stand-in on its port. The tests use the same host part.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created at field initialisation, before the constructor reads its binder.
     */
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    /**
     * Pre-incremented for each AudioService delivery, so that instance sees start ids 1, 2, 3 and
     * so on.
     */
    private int startId;

    public AppHost() {
        // Without this mapping, a bind to the AudioService component would not reach this
        // particular created instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent()));
    }

    /** Runs the main looper and every service the app starts until nothing is left to do. */
    void settle() {
        // Each round delivers one start. After 100 rounds that keep producing starts, the loop
        // ends in an AssertionError instead of spinning forever.
        for (int round = 0; round < 100; round++) {
            // Idling first lets messages posted by the previous delivery run, and they may queue
            // further starts.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // An empty queue right after idling means nothing is left to do.
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
        throw new AssertionError("services keep starting services");
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        String service = intent.getComponent().getClassName();
        if (service.equals(AudioService.class.getName())) {
            audio.get().onStartCommand(intent, 0, ++startId);
            return;
        }
        Class<?> type;
        try {
            // The component's class name is resolved so the code can tell whether it is an
            // IntentService.
            type = Class.forName(service);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // The playlist managers; the download cache is not part of these jobs.
        if (IntentService.class.isAssignableFrom(type)) {
            // The service is built with the intent, created and started once with id 1, its worker
            // looper is drained, and it is destroyed. Starts for any other class are taken off the
            // queue without running.
            ServiceController<? extends IntentService> manager =
                    Robolectric.buildService((Class<? extends IntentService>) type, intent).create().startCommand(0, 1);
            // mServiceLooper is IntentService's private worker looper, read by reflection. Idling
            // it runs onHandleIntent before deliver returns.
            shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
            manager.destroy();
        }
    }

    @Test
    public void start() throws Exception {
        // The stand-in's tracks play as ten-minute media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // The port comes from the station.server.port property, falling back to DEFAULT_PORT.
        StationServer server = StationServer.start(Integer.getInteger("station.server.port", StationServer.DEFAULT_PORT));
        try {
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            settle();
            print(main);
            String station = System.getProperty("station", "Radio103801");
            // The station name, which defaults to Radio103801, is turned into a class in this
            // package. Its place in MainActivity.STATIONS is the list row clicked next.
            int position = Arrays.asList(MainActivity.STATIONS).indexOf(Class.forName(MainActivity.class.getPackage().getName() + "." + station));
            ((ListView) main.findViewById(R.id.stations)).performItemClick(null, position, position);
            // The click only records the intent. The screen is built from that intent and taken
            // through setup here.
            Intent opened = shadowOf(main).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                    .asSubclass(Activity.class), opened).setup().get();
            settle();
            print(screen);
            ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
            settle();
            print(screen);
        } finally {
            // Stopping in finally releases the port even when a step throws.
            server.stop();
        }
    }

    /** Prints the screen's title and the texts it shows, top to bottom. */
    private static void print(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // An exact 1080×1920 measure and layout gives every view a size before its text is read.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("==== " + activity.getTitle());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text is printed and not descended into. Groups are walked depth first,
        // in child index order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
