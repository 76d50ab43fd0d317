package com.obtano.guccigangremix;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An ordered list of {@link AudioItem}s with a current index and the shuffle and repeat modes
 * that decide how playback moves through it.
 * <p/>
 * Playlists are built from the screens' string arrays ({@link Builder}), expanded by fetching
 * their remote .m3u entries ({@link PlaylistExpander}) and kept in a private file
 * ({@link PlaylistStorage}). The playlist managers do the last two on a worker thread.
 */
public class Playlist {
	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * How a {@link Builder} puts the playlist together: from the screen's resource arrays.
	 */
	public enum LoadMode {
		AUTOMATIC
	}

	/**
	 * Why playback moves on: the user asked for the next track (MANUAL), or the track ended
	 * (COMPLETED).
	 */
	public enum Advance {
		MANUAL, COMPLETED
	}

	public String id;
	public String title;
	/** The assets folder that holds the ASSET items: they open as folder + "/" + uri. */
	public String folder;
	public String description;
	/** The folder of the screen that owns the playlist; the folder of an expanded copy. */
	public String ownerPath;
	/** The private file the playlist was last saved to or loaded from, or null. */
	public String storagePath;
	/** The id of the owner the playlist was built for. */
	public String ownerId;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The player state last copied onto this playlist; Stopped until one is (the screens save its name). */
	public AudioService.State state = AudioService.State.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;

	/**
	 * True when any entry of the types array is a remote playlist, which must be expanded before
	 * the list can be played.
	 */
	public static boolean isExpandable(Context context, int typesArrayResId, int filesArrayResId) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesArrayResId);
		final String[] files = resources.getStringArray(filesArrayResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (mediaTypeOf(types[i], files[i]) == AudioItem.MediaType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Playlists are built and expanded on the managers' worker threads and then handed over
	 * through static fields. Builders and storage publish their results while holding the class
	 * lock; taking it here makes everything they wrote visible to the calling thread.
	 */
	public static void sync() {
		synchronized (Playlist.class) {
			// Memory barrier only.
		}
	}

	static AudioItem.MediaType mediaTypeOf(String typeName, String file) {
		if (typeName != null) {
			try {
				return AudioItem.MediaType.valueOf(typeName.trim().toUpperCase(java.util.Locale.US));
			} catch (IllegalArgumentException e) {
				// Falls through to a guess from the file name.
			}
		}
		return (file != null && file.startsWith("http")) ? AudioItem.MediaType.REMOTE : AudioItem.MediaType.ASSET;
	}

	private static String itemAt(String[] array, int index) {
		return (array != null && index < array.length) ? array[index] : "";
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return currentIndex != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUri(int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		if (uri != null) {
			for (int i = 0; i < items.size(); i++) {
				if (uri.equals(items.get(i).uri)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Moves the current index on. A finished track repeats under ONE_TRACK; the end of the list
	 * wraps under ALL_TRACKS.
	 *
	 * @return false when there is nothing to move to, and the index is left as it was
	 */
	public boolean next(Advance advance) {
		if (items.isEmpty()) {
			return false;
		}
		if (currentIndex == -1) {
			currentIndex = 0;
			return true;
		}
		if (advance == Advance.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		if (currentIndex < items.size() - 1) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/**
	 * Moves the current index back one; from the first track it wraps under ALL_TRACKS.
	 *
	 * @return false when there is nothing to move to
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		if (currentIndex > 0) {
			currentIndex--;
			return true;
		}
		if (currentIndex == -1) {
			currentIndex = 0;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
			return true;
		}
		return false;
	}

	/**
	 * Reorders the items at random. The current item, if any, moves to the top and stays current.
	 */
	public void shuffle() {
		final AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) {
			items.remove(current);
			items.add(0, current);
			currentIndex = 0;
		}
	}

	/**
	 * True when both hold the same tracks, in any order.
	 */
	public boolean hasSameItems(Playlist other) {
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		if (other == this) {
			return true;
		}
		final Set<String> keys = new HashSet<String>();
		for (AudioItem item : items) {
			keys.add(item.mediaType + " " + item.uri);
		}
		for (AudioItem item : other.items) {
			if (!keys.contains(item.mediaType + " " + item.uri)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the other is this playlist: the same id and the same tracks in the same order.
	 */
	public boolean isSameAs(Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null || other.items.size() != items.size()
				|| !(id == null ? other.id == null : id.equals(other.id))) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the other is the same playlist ({@link #isSameAs}) at the same current index.
	 */
	public boolean isEqualTo(Playlist other) {
		return isSameAs(other) && other.currentIndex == currentIndex;
	}

	private static String optString(JSONObject object, String name) {
		return object.isNull(name) ? null : object.optString(name, null);
	}

	private JSONObject toJson() throws JSONException {
		final JSONObject object = new JSONObject();
		object.put("id", id);
		object.put("title", title);
		object.put("folder", folder);
		object.put("description", description);
		object.put("ownerPath", ownerPath);
		object.put("ownerId", ownerId);
		object.put("shuffleMode", shuffleMode != null ? shuffleMode.name() : null);
		object.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
		object.put("currentIndex", currentIndex);
		final JSONArray array = new JSONArray();
		for (AudioItem item : items) {
			final JSONObject entry = new JSONObject();
			entry.put("title", item.title);
			entry.put("artist", item.artist);
			entry.put("album", item.album);
			entry.put("year", item.year);
			entry.put("uri", item.uri);
			entry.put("description", item.description);
			entry.put("mediaType", item.mediaType != null ? item.mediaType.name() : null);
			array.put(entry);
		}
		object.put("items", array);
		return object;
	}

	private static Playlist fromJson(JSONObject object) throws JSONException {
		final Playlist playlist = new Playlist();
		playlist.id = optString(object, "id");
		playlist.title = optString(object, "title");
		playlist.folder = optString(object, "folder");
		playlist.description = optString(object, "description");
		playlist.ownerPath = optString(object, "ownerPath");
		playlist.ownerId = optString(object, "ownerId");
		final String shuffleMode = optString(object, "shuffleMode");
		final String repeatMode = optString(object, "repeatMode");
		try {
			playlist.shuffleMode = shuffleMode != null ? ShuffleMode.valueOf(shuffleMode) : ShuffleMode.SEQUENTIAL;
			playlist.repeatMode = repeatMode != null ? RepeatMode.valueOf(repeatMode) : RepeatMode.OFF;
		} catch (IllegalArgumentException e) {
			throw new JSONException("unknown mode: " + e.getMessage());
		}
		final JSONArray array = object.getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			final JSONObject entry = array.getJSONObject(i);
			final AudioItem item = new AudioItem(optString(entry, "uri"), optString(entry, "title"),
					optString(entry, "description"), null);
			item.artist = optString(entry, "artist");
			item.album = optString(entry, "album");
			item.year = optString(entry, "year");
			final String type = optString(entry, "mediaType");
			item.mediaType = mediaTypeOf(type, item.uri);
			playlist.items.add(item);
		}
		playlist.setCurrentIndex(object.optInt("currentIndex", -1));
		return playlist;
	}

	/**
	 * Builds a playlist from a screen's resource arrays.
	 */
	public static class Builder {
		private final String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/** The assets folder of the ASSET items. */
		public String path;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String id;

		/**
		 * The playlist takes its title from the activity, when the context is one.
		 */
		public Builder(Context context) {
			final CharSequence label = (context instanceof Activity) ? ((Activity) context).getTitle() : null;
			title = (label != null) ? label.toString() : null;
		}

		/**
		 * Adds one item for each entry of the files array. The other arrays give its title,
		 * description and type (a {@link AudioItem.MediaType} name); a missing entry counts as "".
		 */
		public Builder loadResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			final Resources resources = context.getResources();
			final String[] files = resources.getStringArray(filesResId);
			final String[] titles = resources.getStringArray(titlesResId);
			final String[] descriptions = resources.getStringArray(descriptionsResId);
			final String[] types = resources.getStringArray(typesResId);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], itemAt(titles, i), itemAt(descriptions, i),
						mediaTypeOf(itemAt(types, i), files[i])));
			}
			return this;
		}

		public Playlist build() {
			final Playlist playlist = new Playlist();
			synchronized (Playlist.class) {
				playlist.id = id;
				playlist.title = title;
				playlist.folder = path;
				playlist.ownerPath = path;
				playlist.ownerId = id;
				playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
				playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
				playlist.items.addAll(items);
			}
			return playlist;
		}
	}

	/**
	 * Loads a playlist from, or saves one to, a private file (JSON), together with the time it
	 * was saved.
	 */
	public static class PlaylistStorage {
		public enum LoaderState {
			IDLE, LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED
		}

		/** Set to CANCELLED from another thread to stop a load or save between its steps. */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the stored playlist was saved, in ms since the epoch; 0 before a load. */
		public long startTime;
		private Playlist playlist;
		private JSONObject stored;
		private String loadedName;

		public PlaylistStorage() {
		}

		public PlaylistStorage(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasError() {
			return state == LoaderState.ERROR;
		}

		/**
		 * Reads the file. A file that does not parse leaves {@link #hasError()} true.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void load(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = LoaderState.LOADING;
			loadedName = filename;
			final FileInputStream in = context.openFileInput(filename);
			final String text;
			try {
				text = readAll(in);
			} finally {
				in.close();
			}
			if (isCancelled()) {
				return;
			}
			try {
				final JSONObject object = new JSONObject(text);
				startTime = object.getLong("savedAt");
				stored = object.getJSONObject("playlist");
				if (!isCancelled()) {
					state = LoaderState.LOADED;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				state = LoaderState.ERROR;
			}
		}

		/**
		 * @return the playlist read by {@link #load}, or null if none was read
		 */
		public Playlist build(Context context) {
			if (stored == null) {
				return null;
			}
			synchronized (Playlist.class) {
				try {
					playlist = fromJson(stored);
				} catch (JSONException e) {
					e.printStackTrace();
					state = LoaderState.ERROR;
					return null;
				}
				playlist.storagePath = context.getFileStreamPath(loadedName).getPath();
			}
			return playlist;
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the current time.
		 */
		public void save(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			if (playlist == null) {
				state = LoaderState.ERROR;
				throw new IOException("no playlist to save");
			}
			state = LoaderState.SAVING;
			final byte[] bytes;
			try {
				startTime = System.currentTimeMillis();
				final JSONObject object = new JSONObject();
				object.put("savedAt", startTime);
				object.put("playlist", playlist.toJson());
				bytes = object.toString().getBytes("UTF-8");
			} catch (JSONException e) {
				state = LoaderState.ERROR;
				throw new IOException(e.getMessage());
			}
			final FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			playlist.storagePath = context.getFileStreamPath(filename).getPath();
			if (!isCancelled()) {
				state = LoaderState.SAVED;
			}
		}

		private static String readAll(InputStream in) throws IOException {
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final byte[] chunk = new byte[8192];
			int count;
			while ((count = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, count);
			}
			return buffer.toString("UTF-8");
		}
	}

	/**
	 * Builds the playing list from a screen's arrays: each PLAYLIST entry (an http URL of a
	 * .m3u file) is fetched and replaced by the tracks it lists; the other entries are kept.
	 * Runs on the caller's thread; {@link #cancel()} may be called from another one.
	 */
	public static class PlaylistExpander {
		private final String id;
		private final String title;
		/** Copied from the playlist being expanded; ownerPath also becomes the folder. */
		public String ownerPath;
		public String storagePath;
		public String ownerId;
		public String description;
		private volatile boolean pending = true;
		private volatile boolean expanding;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isExpanding() {
			return expanding;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Stops the expansion; a fetch in progress is disconnected.
		 */
		public void cancel() {
			cancelled = true;
			final HttpURLConnection running = connection;
			if (running != null) {
				running.disconnect();
			}
		}

		/**
		 * Expands the arrays. The result's playlist is null when cancelled or when a remote
		 * playlist could not be fetched.
		 */
		public Expansion expand(String[] urls, String[] titles, String[] descriptions, String[] trackTypeNames) {
			pending = false;
			expanding = true;
			try {
				final List<AudioItem> expanded = new ArrayList<AudioItem>();
				for (int i = 0; urls != null && i < urls.length; i++) {
					if (cancelled) {
						return new Expansion(null);
					}
					final AudioItem.MediaType type = mediaTypeOf(itemAt(trackTypeNames, i), urls[i]);
					if (type == AudioItem.MediaType.PLAYLIST) {
						try {
							expanded.addAll(fetch(urls[i], itemAt(titles, i), itemAt(descriptions, i)));
						} catch (IOException e) {
							e.printStackTrace();
							return new Expansion(null);
						}
					} else {
						expanded.add(new AudioItem(urls[i], itemAt(titles, i), itemAt(descriptions, i), type));
					}
				}
				if (cancelled) {
					return new Expansion(null);
				}
				final Playlist playlist = new Playlist();
				synchronized (Playlist.class) {
					playlist.id = id;
					playlist.title = title;
					playlist.folder = ownerPath;
					playlist.ownerPath = ownerPath;
					playlist.storagePath = storagePath;
					playlist.ownerId = ownerId;
					playlist.description = description;
					playlist.items.addAll(expanded);
				}
				return new Expansion(playlist);
			} finally {
				expanding = false;
			}
		}

		/**
		 * Fetches a .m3u playlist and turns its entries into tracks. An entry whose #EXTINF
		 * duration is negative, or which does not name an audio file, is a live STREAM; the others
		 * are REMOTE. Entries without #EXTINF titles are named after the playlist entry.
		 */
		private List<AudioItem> fetch(String url, String listTitle, String listDescription) throws IOException {
			final List<AudioItem> tracks = new ArrayList<AudioItem>();
			final URL base = new URL(url);
			final HttpURLConnection http = (HttpURLConnection) base.openConnection();
			connection = http;
			try {
				http.setConnectTimeout(15000);
				http.setReadTimeout(15000);
				final int code = http.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " for " + url);
				}
				final BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
				try {
					String line;
					String trackTitle = null;
					int duration = 0;
					boolean hasInfo = false;
					while (!cancelled && (line = reader.readLine()) != null) {
						line = line.trim();
						if (line.startsWith("#EXTINF:")) {
							final String info = line.substring("#EXTINF:".length());
							final int comma = info.indexOf(',');
							trackTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
							try {
								duration = Integer.parseInt((comma >= 0 ? info.substring(0, comma) : info).trim().split(" ")[0]);
							} catch (NumberFormatException e) {
								duration = 0;
							}
							hasInfo = true;
						} else if (line.length() != 0 && !line.startsWith("#")) {
							final String trackUrl = new URL(base, line).toString();
							final String path = new URL(trackUrl).getPath().toLowerCase(java.util.Locale.US);
							final boolean live = hasInfo ? duration < 0
									: !(path.endsWith(".mp3") || path.endsWith(".ogg") || path.endsWith(".wav")
											|| path.endsWith(".m4a") || path.endsWith(".aac"));
							final String name = (trackTitle != null && trackTitle.length() != 0) ? trackTitle
									: listTitle + " " + (tracks.size() + 1);
							tracks.add(new AudioItem(trackUrl, name, listDescription,
									live ? AudioItem.MediaType.STREAM : AudioItem.MediaType.REMOTE));
							trackTitle = null;
							duration = 0;
							hasInfo = false;
						}
					}
				} finally {
					reader.close();
				}
			} finally {
				connection = null;
				http.disconnect();
			}
			if (cancelled) {
				throw new IOException("cancelled");
			}
			return tracks;
		}

		/**
		 * The outcome of {@link #expand}.
		 */
		public static class Expansion {
			private final Playlist playlist;

			Expansion(Playlist playlist) {
				this.playlist = playlist;
			}

			/**
			 * @return the expanded playlist, or null when the expansion failed or was cancelled
			 */
			public Playlist toPlaylist() {
				return playlist;
			}
		}
	}
}
