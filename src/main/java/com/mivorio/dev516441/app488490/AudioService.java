package com.mivorio.dev516441.app488490;

/**
 * TEMP: only the two statics that Radio114309_PlaylistManager calls, until the playback work's
 * AudioService lands.
 */
public class AudioService
{
	static void onPlaylistLoaded(Playlist playlist)
	{
	}

	static void onPlaylistExpanded(Playlist playlist)
	{
	}
}
