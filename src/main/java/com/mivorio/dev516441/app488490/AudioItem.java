/*
 * Describes one playlist track and carries it between components as a Parcelable. Identity is the
 * uri alone: areSame and isSameAs compare only uris, so two items with different titles but the
 * same uri count as the same track. isRemote and isDownloadable look at the uri's scheme and the
 * track type to decide whether a track can be shared or cached.
 */
package com.mivorio.dev516441.app488490;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it plays from (uri), what the list shows, and its track type.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kind of a track, as a station's track_types array names it.
	 */
	public enum TrackType
	{
		/** a live stream: played, never downloaded */
		LIVE_STREAM,
		/** a playlist file on a station's server, expanded into the streams it lists */
		PLAYLIST,
		/** a recorded file on a server */
		FILE,
		/** a file bundled in the app's assets, under the playlist's folder */
		ASSET;

		public boolean isLiveStream()
		{
			return (this == LIVE_STREAM);
		}
	}

	public String uri;
	public String title;
	public String description;
	public TrackType type;
	public String album;
	public String artist;
	public String year;

	public AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty()
	{
		return (new AudioItem("", "", "", TrackType.FILE));
	}

	/** Whether two items, either of which may be null, are the same track. */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// a == b covers two nulls. A null a with a non-null b gives false, and so does a non-null
		// a with a null b, through isSameAs.
		return (a == b || (a != null && a.isSameAs(b)));
	}

	/** The same track: the same uri. */
	public boolean isSameAs(AudioItem other)
	{
		return (other != null && TextUtils.equals(uri, other.uri));
	}

	/** The uri is a web address, which can be shared. */
	public boolean isRemote()
	{
		return (uri != null && (uri.startsWith("http://") || uri.startsWith("https://")));
	}

	/** The track is fetched from a server, so the cache can download it. */
	public boolean isDownloadable()
	{
		// For example, an https FILE or PLAYLIST item is downloadable, while an https LIVE_STREAM
		// item is not.
		return (isRemote() && type != TrackType.LIVE_STREAM);
	}

	public boolean isAsset()
	{
		return (type == TrackType.ASSET);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// type is written by name, so createFromParcel's valueOf needs the same enum constants.
		// The read order there must match this write order field by field.
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return (item);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return (new AudioItem[size]);
		}
	};
}
