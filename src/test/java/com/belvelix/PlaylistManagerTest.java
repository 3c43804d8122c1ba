/*
 * Runs the same four checks against each of eight playlist manager services,
 * Radio225251_PlaylistManager through Radio225258_PlaylistManager, picked by the parameter number.
 * Each check builds intents whose action is the manager's prefix plus ".action." and a verb, and
 * runs them synchronously through Robolectric's intent service controller. It then compares the
 * broadcasts sent, with the prefix stripped, and the STATUS string the manager keeps in shared
 * preferences named by that prefix. The manager's current playlist is static state, read and set
 * by reflection. Every playlist source uses Radio225251's resource arrays, whichever manager runs.
 */
package com.belvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Each of the eight managers, driven through its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The pattern names each run after its number, for example Radio225254.
     */
    @Parameters(name = "Radio{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> list = new ArrayList<Object[]>();
        // Both bounds are inclusive, so this gives eight rows of one boxed int each, unboxed into
        // the constructor's int parameter.
        for (int n = 225251; n <= 225258; n++) list.add(new Object[]{n});
        return list;
    }

    private final String prefix;
    private final Class<? extends IntentService> managerClass;
    private final Application app = RuntimeEnvironment.getApplication();

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(int number) throws Exception {
        // For 225253 this is "com.belvelix.Radio225253.PlaylistManager", the stem of every action,
        // the stem of every broadcast, and the preferences file name.
        prefix = "com.belvelix.Radio" + number + ".PlaylistManager";
        // Class.forName throws if a number has no manager class, which fails that run at
        // construction; the unchecked cast is what the annotation silences.
        managerClass = (Class<? extends IntentService>) Class.forName("com.belvelix.Radio" + number + "_PlaylistManager");
    }

    private Intent intent(String action) {
        // The filename extra key carries no number, so it is the same for all eight managers.
        return new Intent(prefix + ".action." + action, null, app, managerClass)
                .putExtra("com.belvelix.PlaylistManager.extra.FILENAME", "list.json");
    }


    private void run(Intent intent) {
        // handleIntent calls onHandleIntent at once on the calling thread, so status and
        // broadcasts are final when this returns.
        Robolectric.buildIntentService(managerClass, intent).create().handleIntent();
    }

    private String status() {
        // Null when the manager has stored no status yet.
        return app.getSharedPreferences(prefix, Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        // Robolectric keeps every broadcast sent so far, so within one check the list grows with
        // each run and earlier entries stay in it.
        for (Intent sent : Shadows.shadowOf(app).getBroadcastIntents()) {
            // Only the prefix and ".broadcast." are removed; an action from any other source keeps
            // its full name.
            actions.add(sent.getAction().replace(prefix + ".broadcast.", ""));
        }
        return actions;
    }

    private Playlist current() throws Exception {
        Method getter = managerClass.getDeclaredMethod("getCurrentPlaylist");
        getter.setAccessible(true);
        // The receiver is null, so getCurrentPlaylist has to be static.
        return (Playlist) getter.invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        Method setter = managerClass.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        setter.setAccessible(true);
        setter.invoke(null, playlist);
    }

    /**
     * The reference list whose id comes from the path "Radio/list"; isSameAs compares ids, as
     * PlaylistTest shows, so the lists below are matched on that id.
     */
    private Playlist stations() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Radio/list";
        return expander.withResources(app, R.array.Radio225251_track_files, R.array.Radio225251_track_titles,
                R.array.Radio225251_track_descriptions, R.array.Radio225251_track_types).build();
    }

    @Test
    public void loadsAFreshFileAndRefusesAStaleOrMissingOne() throws Exception {
        // No list.json has been written yet, so the load gives NOT_FOUND and one
        // PLAYLIST_NOT_LOADED.
        run(intent("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), broadcasts());
        assertEquals("NOT_FOUND", status());

        Playlist saved = stations();
        new Playlist.PlaylistLoader(saved).save(app, "list.json");
        // Sleeping 20 ms makes the file older than the 10 ms limit passed next, so that load
        // reports STALE.
        Thread.sleep(20);
        run(intent("LOAD").putExtra("com.belvelix.PlaylistManager.extra.MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", status());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), broadcasts());

        // Without a MAX_AGE extra the same 20 ms old file counts as FRESH; its broadcast is the
        // third, at index 2, after the two refusals.
        run(intent("LOAD"));
        assertEquals("FRESH", status());
        assertEquals("PLAYLIST_LOADED", broadcasts().get(2));
        assertTrue(saved.isSameAs(current()));
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() throws Exception {
        // An empty expander gives a template that carries only the id set next.
        Playlist template = new Playlist.PlaylistExpander(app).build();
        template.id = "Radio/list";
        setCurrent(template);
        // EXPAND fills the current playlist from the four array resource ids, and
        // SAVE_AFTER_EXPANDING then writes list.json, so two broadcasts follow in that order.
        run(intent("EXPAND")
                .putExtra("com.belvelix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio225251_track_files)
                .putExtra("com.belvelix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio225251_track_titles)
                .putExtra("com.belvelix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio225251_track_descriptions)
                .putExtra("com.belvelix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio225251_track_types)
                .putExtra("com.belvelix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals("SAVED", status());
        assertTrue(stations().isSameAs(current()));
        // A separate loader reads the file back, so the saved copy is checked and not just the
        // static current playlist.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "list.json");
        assertTrue(stations().isSameAs(loader.read(app)));
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        setCurrent(stations());
        run(intent("SAVE"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts());
        assertEquals("SAVED", status());
        assertTrue(app.getFileStreamPath("list.json").exists());
    }

    @Test
    public void cancelStopsTheNextLoadAndExpand() throws Exception {
        new Playlist.PlaylistLoader(stations()).save(app, "list.json");
        // The same service instance takes CANCEL through onStartCommand, as a start would, and
        // then LOAD directly, so the cancel is in place before the load runs.
        IntentService service = Robolectric.buildIntentService(managerClass, intent("CANCEL")).create().get();
        service.onStartCommand(intent("CANCEL"), 0, 1);
        // onHandleIntent is declared in IntentService; invoke dispatches to the manager's
        // override.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent("LOAD"));
        assertEquals("CANCELLED_LOADING", status());
        assertEquals(Arrays.asList("ERROR"), broadcasts());
        assertTrue(Shadows.shadowOf(service).isStoppedBySelf());
        // A current playlist is set so the expand has one to work on; it is still refused with
        // CANCELLED_EXPANDING, so the cancel holds past the load.
        setCurrent(stations());
        handle.invoke(service, intent("EXPAND"));
        assertEquals("CANCELLED_EXPANDING", status());
        assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts());
    }
}
