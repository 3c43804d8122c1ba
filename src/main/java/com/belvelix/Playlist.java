/*
 * Holds an ordered list of AudioItems with a current index, where -1 means no current track, plus
 * a header of descriptive fields; next and previous move the index under the shuffle and repeat
 * modes. PlaylistExpander builds such a list from parallel track arrays. It fetches each .pls or
 * .m3u file over HTTP, splices that file's streams in at its place, and then build() copies its
 * header and tracks into a fresh Playlist. PlaylistLoader writes a Playlist as one JSON object to
 * a private app file and reads it back in two steps: load() parses the file and must succeed
 * before read() builds the list. Both nested classes keep volatile state that another thread may
 * read, or write to cancel.
 */
package com.belvelix;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen, with the current index, its moves and the playlist's header.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** How the expander's playlist continues from one track to the next. */
    public enum AdvanceMode {AUTOMATIC}

    /** Why the playlist moves on: a user's command, or the end of a track. */
    public enum MoveReason {MANUAL, AUTOMATIC}

    /**
     * One generator shared by every playlist; only randomOtherIndex draws from it.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String copyright;
    public String info;
    public String genre;
    public String group;
    public String source;
    public String folder;
    public long timestamp;
    public String activityClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * No public method of this class adds or removes tracks; only the nested expander and loader
     * fill this list, through direct access.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Kept either at -1 or inside 0..size()-1 by setCurrentIndex; next and previous stay within
     * the same range.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, for example 5 in a list of 3, clears the current track instead of
        // throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test means index -1 never counts as current, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so when an item appears more than once the lowest index is
            // returned.
            if (items.get(i).matches(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact, case-sensitive comparison; a null argument finds nothing.
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /** The same list: the same playlist, that is the same id, whatever its tracks now are. */
    public boolean isSameAs(Playlist other) {
        // Two null ids count as the same list.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** This very object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** Called before the service's list is compared with a screen's; there is nothing to set up. */
    public static void prepare() {
    }

    /**
     * Moves on by one track. A track's own end repeats it under ONE_TRACK; shuffle picks another
     * track at random; at the end of the list ALL_TRACKS starts again, a manual move stays on the
     * last track and the end of the last track leaves no current track.
     */
    public void next(MoveReason reason) {
        // On an empty list the index is left as it is.
        if (items.isEmpty()) return;
        // ONE_TRACK holds only an automatic move, and only while a track is current; a manual next
        // still advances.
        if (reason == MoveReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return;
        // With a single track, shuffle falls through to the sequential steps, because
        // randomOtherIndex needs at least two tracks to draw from.
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            currentIndex = randomOtherIndex();
        } else if (currentIndex + 1 < items.size()) {
            // From -1 this lands on track 0.
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            // Example: at index 2 of 3 tracks with repeat OFF, a manual next stays at 2, while an
            // automatic one sets -1 and leaves no current track.
            currentIndex = reason == MoveReason.MANUAL ? items.size() - 1 : -1;
        }
    }

    /** Steps back by one track; at the start ALL_TRACKS goes round to the last track. */
    public void previous() {
        if (items.isEmpty()) return;
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            currentIndex = randomOtherIndex();
        } else if (currentIndex > 0) {
            currentIndex--;
        } else {
            // Also reached from -1: with no current track, previous picks the last track under
            // ALL_TRACKS and track 0 otherwise.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    private int randomOtherIndex() {
        int index = random.nextInt(items.size() - 1);
        // Draws from size()-1 slots and shifts any draw at or past the current index up by one, so
        // the current track is skipped. With 4 tracks and current index 1, draws 0, 1 and 2 become
        // 0, 2 and 3.
        return currentIndex != -1 && index >= currentIndex ? index + 1 : index;
    }

    /** The list is loaded or expanded through its manager when one of its tracks is a playlist file. */
    public static boolean isExpandable(Context context, int typesArray, int filesArray) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArray);
        String[] files = resources.getStringArray(filesArray);
        // Pairs the two arrays by position and stops at the shorter one, so extra entries in
        // either array are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (isPlaylistFile(types[i], files[i])) return true;
        }
        return false;
    }

    private static boolean isPlaylistFile(String type, String file) {
        // Lowercased with Locale.US so the extension test ignores case whatever the device locale;
        // for example LIST.M3U matches.
        String path = file.toLowerCase(java.util.Locale.US);
        // Type and extension must both agree: a PLAYLIST entry with another extension, or a .pls
        // entry of another type, counts as a plain track.
        return AudioItem.Type.from(type) == AudioItem.Type.PLAYLIST && (path.endsWith(".pls") || path.endsWith(".m3u"));
    }

    /** Copies the header from a playlist or an expander to a playlist. */
    private static void copyHeader(Playlist from, Playlist to) {
        // Copies field by field; playerState, the tracks and the current index are not copied.
        to.id = from.id;
        to.name = from.name;
        to.title = from.title;
        to.description = from.description;
        to.artwork = from.artwork;
        to.author = from.author;
        to.copyright = from.copyright;
        to.info = from.info;
        to.genre = from.genre;
        to.group = from.group;
        to.source = from.source;
        to.folder = from.folder;
        to.timestamp = from.timestamp;
        to.activityClassName = from.activityClassName;
        to.shuffleMode = from.shuffleMode;
        to.repeatMode = from.repeatMode;
    }

    /**
     * Builds a playlist from the four track arrays. expand() fetches each playlist file among
     * them and puts the streams it lists in its place; it runs on the caller's thread (a manager's
     * worker) and stops at the next track once cancel() is called.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * PENDING until expand() starts, RUNNING while it loops, then DONE or FAILED. A cancelled
         * expansion still ends DONE unless a fetch threw.
         */
        private enum JobState {PENDING, RUNNING, DONE, FAILED}

        public String path;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;

        /**
         * Volatile because cancel() and the state queries may run on a thread other than the one
         * running expand().
         */
        private volatile JobState jobState = JobState.PENDING;
        private volatile boolean cancelled;
        /**
         * Never cleared, so the tracks from withResources and from every expand() call accumulate
         * in order.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        /**
         * Leaves path and header fields null; the context is not used.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            // The id is kept as path, which build() later uses as the playlist id and as the
            // source of its folder.
            this.path = id;
            this.name = name;
        }

        /** Adds the tracks as the arrays give them; playlist files are kept as they are. */
        public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            String[] uris = res.getStringArray(files);
            String[] trackTitles = res.getStringArray(titles);
            String[] trackDescriptions = res.getStringArray(descriptions);
            String[] trackTypes = res.getStringArray(types);
            // The other three arrays are indexed by the uris array's length, so each needs at
            // least that many entries or this throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < uris.length; i++) {
                tracks.add(new AudioItem(uris[i], trackTitles[i], trackDescriptions[i], AudioItem.Type.from(trackTypes[i])));
            }
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            jobState = JobState.RUNNING;
            try {
                // The cancel flag is checked before each track; a fetch already underway stops at
                // the next line it reads.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (isPlaylistFile(types[i], files[i])) {
                        // A playlist file is replaced by the streams it lists, keeping its place
                        // in the order.
                        tracks.addAll(fetchEntries(files[i], titles[i], descriptions[i]));
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.from(types[i])));
                    }
                }
                // Also reached after cancel(), so a cancelled expansion still builds with the
                // tracks gathered so far.
                jobState = JobState.DONE;
            } catch (IOException e) {
                e.printStackTrace();
                // A failed fetch, such as a non-200 answer or a file listing no streams, fails the
                // whole expansion. Tracks gathered before it stay in the list, but build() then
                // returns null.
                jobState = JobState.FAILED;
            }
            return this;
        }

        /** The playlist; null when expanding failed. */
        public Playlist build() {
            if (jobState == JobState.FAILED) return null;
            Playlist playlist = new Playlist();
            copyHeader(this, playlist);
            // The path overrides any id copied from the header.
            playlist.id = path;
            // Only an unset folder is derived. 'radio/jazz' gives 'radio', while a path that
            // starts with '/' or has no slash leaves the folder null.
            if (playlist.folder == null && path != null && path.indexOf('/') > 0) {
                playlist.folder = path.substring(0, path.indexOf('/'));
            }
            // Adds the same AudioItem objects, so the built list and the expander share track
            // instances.
            playlist.items.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return jobState == JobState.RUNNING;
        }

        public boolean isPending() {
            return jobState == JobState.PENDING;
        }

        /** The streams that a .pls or .m3u file lists, titled by the file or else by the track. */
        private List<AudioItem> fetchEntries(String uri, String title, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<String> files = new ArrayList<String>();
            List<String> titles = new ArrayList<String>();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(uri + ": HTTP " + connection.getResponseCode());
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String pendingTitle = null;
                // Stops as soon as cancel() is seen, keeping the entries parsed so far.
                for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
                    line = line.trim();
                    boolean address = line.matches("[A-Za-z][A-Za-z0-9+.-]*://.*");
                    String key = line.contains("=") && !address ? line.substring(0, line.indexOf('=')).toLowerCase(java.util.Locale.US) : "";
                    String value = line.substring(line.indexOf('=') + 1).trim();
                    // In .pls form, 'file2' passes '2' to setAt, which stores the value at index
                    // 1. 'title2' does the same in the titles list, so the two lists line up by
                    // entry number.
                    if (key.startsWith("file")) {
                        setAt(files, key.substring(4), value);
                    } else if (key.startsWith("title")) {
                        setAt(titles, key.substring(5), value);
                    } else if (line.startsWith("#EXTINF:")) {
                        // '#EXTINF:123,Artist - Song' keeps 'Artist - Song' as the title for the
                        // next address line.
                        pendingTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && (address || !line.contains("="))) {
                        files.add(line);
                        titles.add(pendingTitle);
                        pendingTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            List<AudioItem> entries = new ArrayList<AudioItem>();
            for (int i = 0; i < files.size(); i++) {
                // A missing or null title falls back to the track's own title; titles beyond the
                // last file are ignored.
                String entryTitle = i < titles.size() && titles.get(i) != null ? titles.get(i) : title;
                // Skips the null gaps that setAt leaves when entry numbers are skipped, so 'File1'
                // and 'File3' give two entries.
                if (files.get(i) != null) entries.add(new AudioItem(files.get(i), entryTitle, description, AudioItem.Type.STREAM));
            }
            // A cancelled fetch may return an empty list without failing.
            if (entries.isEmpty() && !cancelled) throw new IOException(uri + " lists no stream");
            return entries;
        }

        /** Puts a value at a .pls entry's 1-based number. */
        private static void setAt(List<String> list, String number, String value) throws IOException {
            int index;
            try {
                // A non-numeric suffix, for example from key 'filex', is ignored, while 'file0'
                // gives index -1 and fails the fetch.
                index = Integer.parseInt(number.trim()) - 1;
            } catch (NumberFormatException e) {
                return;
            }
            if (index < 0) throw new IOException("bad entry number " + number);
            while (list.size() <= index) list.add(null);
            list.set(index, value);
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder with the time it was saved, and loads it
     * back. A CANCELLED state written from another thread stops a load before it reads the list.
     */
    public static class PlaylistLoader {
        public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Public and volatile so that another thread can set CANCELLED while load() runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded or saved file was saved, in ms. */
        public long lastModified;
        /**
         * Set only by the one-argument constructor; save() reads it and needs it set.
         */
        private Playlist playlist;
        /**
         * Filled by load() and read by read(), which therefore must follow a successful load().
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException. */
        public void load(Context context, String file) throws IOException {
            state = LoaderState.RUNNING;
            // Opened before the try, so a missing file throws FileNotFoundException before any
            // parsing.
            InputStream in = context.openFileInput(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The cancel test runs once per 8 KB block, so a cancel stops the read at the next
                // block.
                for (int n = in.read(buffer); n > 0 && state != LoaderState.CANCELLED; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load returns with the state still CANCELLED and json unchanged.
                if (state == LoaderState.CANCELLED) return;
                json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws JSONException when the key is missing, so a file without
                // lastModified ends FAILED.
                lastModified = json.getLong("lastModified");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // The state is set to FAILED first, then the JSON error is rethrown as IOException
                // so that callers handle one exception type.
                throw new IOException(file + ": " + e.getMessage(), e);
            } finally {
                in.close();
            }
        }

        /** The loaded list. */
        public Playlist read(Context context) throws IOException {
            try {
                Playlist loaded = new Playlist();
                // Header fields saved as null are absent from the file, since JSONObject.put with
                // a null value removes the key; optString's null fallback brings them back as
                // null.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.author = json.optString("author", null);
                loaded.copyright = json.optString("copyright", null);
                loaded.info = json.optString("info", null);
                loaded.genre = json.optString("genre", null);
                loaded.group = json.optString("group", null);
                loaded.source = json.optString("source", null);
                loaded.folder = json.optString("folder", null);
                loaded.activityClassName = json.optString("activityClassName", null);
                // A missing timestamp reads as 0.
                loaded.timestamp = json.optLong("timestamp");
                // The modes are required: a missing key throws JSONException, which is wrapped
                // below, while an unknown name throws IllegalArgumentException from valueOf, which
                // is not caught here.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Each track needs uri and type; the other fields may be absent.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    loaded.items.add(item);
                }
                // playerState and the current index are not stored, so a loaded list starts
                // Stopped with no current track.
                return loaded;
            } catch (JSONException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        public void save(Context context, String file) throws IOException {
            state = LoaderState.RUNNING;
            OutputStream out = null;
            try {
                JSONObject saved = new JSONObject();
                // Stamped before writing and kept in the field, so lastModified holds this save
                // time even if the write then fails.
                lastModified = System.currentTimeMillis();
                saved.put("lastModified", lastModified);
                saved.put("id", playlist.id).put("name", playlist.name).put("title", playlist.title);
                saved.put("description", playlist.description).put("artwork", playlist.artwork);
                saved.put("author", playlist.author).put("copyright", playlist.copyright);
                saved.put("info", playlist.info).put("genre", playlist.genre).put("group", playlist.group);
                saved.put("source", playlist.source).put("folder", playlist.folder);
                saved.put("activityClassName", playlist.activityClassName).put("timestamp", playlist.timestamp);
                // Modes are stored by enum name to match the valueOf calls in read().
                saved.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                saved.put("items", tracks);
                // MODE_PRIVATE replaces any existing file of that name in the app's files folder.
                out = context.openFileOutput(file, Context.MODE_PRIVATE);
                // Written in one call as UTF-8, the charset that load() decodes with.
                out.write(saved.toString().getBytes("UTF-8"));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e.getMessage(), e);
            } finally {
                if (out != null) out.close();
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
