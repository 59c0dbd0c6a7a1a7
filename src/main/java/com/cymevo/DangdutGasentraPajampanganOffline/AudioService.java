package com.cymevo.DangdutGasentraPajampanganOffline;

/**
 * The app's audio player, of which this code holds what the playlist manager tells it: the
 * playlist that playback runs from.
 */
public class AudioService {
	private static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
