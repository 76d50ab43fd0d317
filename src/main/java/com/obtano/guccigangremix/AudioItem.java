package com.obtano.guccigangremix;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: where it is (uri), what it is (mediaType) and the text shown
 * for it. Parcelable, so it can travel in intents and saved instance state.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kind of track. The names are the values of the *_track_types string arrays.
	 */
	public enum MediaType {
		/** A file under the playlist folder in the app's assets. */
		ASSET,
		/** An http URL of an audio file. */
		REMOTE,
		/** An http URL of a live stream. */
		STREAM,
		/** An http URL of a remote .m3u playlist, expanded by {@link Playlist.PlaylistExpander}. */
		PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public String description;
	public MediaType mediaType;

	public AudioItem(String uri, String title, String description, MediaType mediaType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.mediaType = mediaType;
	}

	protected AudioItem(Parcel in) {
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		uri = in.readString();
		description = in.readString();
		final String type = in.readString();
		mediaType = (type != null) ? MediaType.valueOf(type) : null;
	}

	/**
	 * An item that stands for "no track": every text is empty and it matches no real track.
	 */
	public static AudioItem empty() {
		final AudioItem item = new AudioItem("", "", "", null);
		item.artist = "";
		item.album = "";
		item.year = "";
		return item;
	}

	/**
	 * True when both are null, or both name the same track (see {@link #matches}).
	 */
	public static boolean areSame(AudioItem first, AudioItem second) {
		return (first == second) || (first != null && first.matches(second));
	}

	/**
	 * True when the other item is the same track: same uri and media type.
	 */
	public boolean matches(AudioItem other) {
		return other != null && mediaType == other.mediaType
				&& (uri == null ? other.uri == null : uri.equals(other.uri));
	}

	public boolean isAsset() {
		return mediaType == MediaType.ASSET;
	}

	/**
	 * Only tracks that were downloaded whole (not live streams) are cached.
	 */
	public boolean isCacheable() {
		return mediaType == MediaType.REMOTE;
	}

	/**
	 * A link can be shared for any track that is not an asset and has an http(s) address.
	 */
	public boolean isLinkShareable() {
		return mediaType != MediaType.ASSET && uri != null
				&& (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	@Override
	public String toString() {
		return title != null && title.length() != 0 ? title : String.valueOf(uri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(uri);
		dest.writeString(description);
		dest.writeString(mediaType != null ? mediaType.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
