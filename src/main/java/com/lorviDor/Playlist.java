package com.lorviDor;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks, shown row by row, with a current track, a play order that shuffling
 * permutes, and the repeat and shuffle modes that decide how playback moves through it.
 */
public class Playlist {

    /** Whether playback goes on to the next track by itself. */
    public enum AdvanceMode {
        AUTOMATIC
    }

    /** Why the playlist moves on: the user asked, or the current track ended. */
    public enum AdvanceReason {
        MANUAL, TRACK_ENDED
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    private static final Random random = new Random();

    /** The owning activity's class name; playlists with the same id are the same logical list. */
    public String id;
    public String title;
    /** The assets folder of the bundled tracks, e.g. "Audio600731/playlist_0". */
    public String folder;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The header, as in XSPF. */
    public String creator;
    public String info;
    public String annotation;
    public String location;

    private final List<AudioItem> items;
    /** The play order while shuffling: order[k] is the row played k-th. */
    private final int[] order;
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** Whether a track of the arrays is a remote playlist, to be expanded into its tracks. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            if (AudioItem.Source.parse(types[i]) == AudioItem.Source.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before playlists are compared; playlists share no state, so there is nothing to reset. */
    public static void reset() {
    }

    /** Whether the other playlist is the same logical playlist: it has the same id. */
    public boolean isSameAs(Playlist other) {
        return (other != null) && TextUtils.equals(id, other.id);
    }

    /** Whether the other object is this very playlist. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** Whether the other playlist plays its rows in the same order. */
    public boolean hasSameOrder(Playlist other) {
        return (other != null) && Arrays.equals(order, other.order);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /** The item at the row, or null if there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The url of the item at the row, or null if there is none. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    /** The current row, or -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the row current; an invalid row leaves no track current. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The first row holding the same track as the item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The first row whose url is the given one, or -1. */
    public int indexOfUri(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** Puts the play order in a new random order. */
    public void shuffle() {
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int row = order[i];
            order[i] = order[j];
            order[j] = row;
        }
    }

    /**
     * Moves to the next track: in the play order while shuffling, else in row order. A track end
     * repeats the track under ONE_TRACK; past the last track only ALL_TRACKS starts over.
     *
     * @return false if there is no next track, so the current one stays.
     */
    public boolean advance(AdvanceReason reason) {
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK)
                && (currentIndex != -1)) {
            return true;
        }
        return moveBy(1);
    }

    /**
     * Moves to the previous track; before the first track only ALL_TRACKS goes round to the last.
     *
     * @return false if there is no previous track, so the current one stays.
     */
    public boolean previous() {
        return moveBy(-1);
    }

    /** Moves by the step in the order being played; with no current track, to the first one. */
    private boolean moveBy(int step) {
        if (order.length == 0) {
            return false;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        int position = 0;
        if (currentIndex != -1) {
            position = (shuffled ? positionOf(currentIndex) : currentIndex) + step;
        }
        if ((position < 0) || (position >= order.length)) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = (position < 0) ? order.length - 1 : 0;
        }
        currentIndex = shuffled ? order[position] : position;
        return true;
    }

    private int positionOf(int row) {
        for (int position = 0; position < order.length; position++) {
            if (order[position] == row) {
                return position;
            }
        }
        return -1;
    }

    /** The track at index i of the four parallel resource arrays. */
    private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types,
            int i) {
        return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.parse(types[i]));
    }

    /** Reads the stream to its end, or until the expander, if one is given, is cancelled. */
    private static byte[] readAll(InputStream in, PlaylistExpander expander) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int n; ((expander == null) || !expander.cancelled) && ((n = in.read(buffer)) != -1); ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * Makes a playlist from the four parallel track arrays, or with no tracks.
     */
    public static class PlaylistBuilder {
        public String folder;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /** Set by the expander, which copies its header. */
        private String title;
        private String creator;
        private String info;
        private String annotation;
        private String location;
        /** Set when an expansion failed or was cancelled: there is no playlist to build. */
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        /** Adds the tracks of the four parallel arrays: files, titles, descriptions and types. */
        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        /** The playlist, shuffled if the shuffle mode says so; null if its expansion failed. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.folder = folder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.location = location;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files, with the save time.
     */
    public static class PlaylistLoader {

        public enum CancelMode {
            NONE, CANCELLED
        }

        /** Set from another thread to cancel a load. */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the file was saved, in epoch milliseconds. */
        public long timestamp;

        private Playlist playlist;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean failed;

        /** A loader for load. */
        public PlaylistLoader() {
        }

        /** A loader for save. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Reads the playlist and its save time from the file.
         *
         * @throws java.io.FileNotFoundException if there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            started = true;
            running = true;
            boolean done = false;
            try {
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(new String(readAll(context.openFileInput(filename), null),
                        "UTF-8"));
                PlaylistBuilder builder = new PlaylistBuilder(context);
                builder.id = json.optString("id", null);
                builder.folder = json.optString("folder", null);
                builder.title = json.optString("title", null);
                builder.creator = json.optString("creator", null);
                builder.info = json.optString("info", null);
                builder.annotation = json.optString("annotation", null);
                builder.location = json.optString("location", null);
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("url", null), track.optString("title", null),
                            track.optString("description", null),
                            AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    builder.items.add(item);
                }
                playlist = builder.build();
                playlist.setCurrentIndex(json.getInt("currentIndex"));
                timestamp = json.getLong("timestamp");
                done = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                failed = !done && !isCancelled();
                running = false;
            }
        }

        /** Writes the playlist to the file, with the time now as its save time. */
        public void save(Context context, String filename) throws IOException {
            started = true;
            running = true;
            boolean done = false;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("folder", playlist.folder);
                json.put("title", playlist.title);
                json.put("creator", playlist.creator);
                json.put("info", playlist.info);
                json.put("annotation", playlist.annotation);
                json.put("location", playlist.location);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("url", item.url);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("source", item.source.name());
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                done = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                failed = !done;
                running = false;
            }
        }

        /** The playlist loaded, or null if none was. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }
    }

    /**
     * Makes a playlist from the four parallel track arrays, downloading each remote XSPF playlist
     * among them and putting its tracks in its place.
     */
    public static class PlaylistExpander {
        /** The header of the playlist made, as in XSPF. */
        public String creator;
        public String info;
        public String annotation;
        public String location;
        /** The assets folder of the bundled tracks. */
        public String folder;

        private final String id;
        private final String title;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Expands the tracks. The builder builds no playlist (null) if a remote playlist could not
         * be read or the expansion was cancelled.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.id = id;
            builder.folder = folder;
            builder.title = title;
            builder.creator = creator;
            builder.info = info;
            builder.annotation = annotation;
            builder.location = location;
            try {
                for (int i = 0; (i < files.length) && !cancelled; i++) {
                    AudioItem track = track(files, titles, descriptions, types, i);
                    if (track.source == AudioItem.Source.PLAYLIST) {
                        builder.items.addAll(download(track.url));
                    } else {
                        builder.items.add(track);
                    }
                }
            } catch (IOException e) {
                builder.failed = true;
            } catch (XmlPullParserException e) {
                builder.failed = true;
            } finally {
                running = false;
            }
            builder.failed |= cancelled;
            return builder;
        }

        /** Stops a running expansion, breaking off its download. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        /** Downloads an XSPF playlist and returns its tracks, as remote files. */
        private List<AudioItem> download(String url) throws IOException, XmlPullParserException {
            URL base = new URL(url);
            HttpURLConnection download = (HttpURLConnection) base.openConnection();
            // Set before cancelled is read, so a cancel either sees it or is seen here.
            connection = download;
            byte[] data;
            try {
                data = cancelled ? new byte[0] : readAll(download.getInputStream(), this);
            } finally {
                connection = null;
                download.disconnect();
            }
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            if (cancelled) {
                return tracks;
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(data), null);
            if ((parser.nextTag() != XmlPullParser.START_TAG) || !"playlist".equals(parser.getName())) {
                throw new XmlPullParserException("Not an XSPF playlist: " + url);
            }
            AudioItem track = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if ((event == XmlPullParser.START_TAG) && "track".equals(name)) {
                    track = new AudioItem(null, null, null, AudioItem.Source.FILE);
                    tracks.add(track);
                } else if ((event == XmlPullParser.END_TAG) && "track".equals(name)) {
                    track = null;
                } else if ((event == XmlPullParser.START_TAG) && (track != null)) {
                    if ("location".equals(name)) {
                        track.url = new URL(base, parser.nextText().trim()).toString();
                    } else if ("title".equals(name)) {
                        track.title = parser.nextText();
                    } else if ("annotation".equals(name)) {
                        track.description = parser.nextText();
                    } else if ("creator".equals(name)) {
                        track.artist = parser.nextText();
                    } else if ("album".equals(name)) {
                        track.album = parser.nextText();
                    }
                }
            }
            return tracks;
        }
    }
}
