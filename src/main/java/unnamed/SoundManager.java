/*
 * Plays a background MIDI track and six AMR sound effects through MIDP media players held by one
 * shared instance. Effects go through three calls: queueSfx records the most urgent requested
 * effect, interruptSfx stops the effect now playing, and playQueuedSfx starts the pending one. The
 * player listener clears the playing state when the current effect stops or ends. The three effect
 * calls do nothing while the saved sound setting is off.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {

	public static SoundManager getInstance() {
		return instance;
	}

	public void playMusic() {
		// If loading fails, musicPlayer stays null and musicStarted stays false, so the next call
		// tries again.
		if (musicStarted) {
			return;
		}

		if (null == this.musicPlayer) {
			try {
				this.musicPlayer = loadPlayer("/music/music.mid", "audio/midi");

			} catch (java.lang.Exception ex) {
			}
		}

		if (null != this.musicPlayer) {
			try {
				// Each step catches its own failure so the later steps are still attempted;
				// musicStarted becomes true only once start succeeds.
				this.musicPlayer.realize();
			} catch (MediaException ex) {
			}

			try {
				this.musicPlayer.setMediaTime(0L);
			} catch (MediaException ex) {
			}

			try {
				this.musicPlayer.prefetch();
			} catch (MediaException ex) {
			}

			try {
				this.musicPlayer.start();
				musicStarted = true;
			} catch (MediaException ex) {
			}
		}

	}

	public void stopMusic() {
		if (!musicStarted) {
			return;
		}
		if (null != this.musicPlayer) {
			try {
				this.musicPlayer.stop();
				this.musicPlayer.deallocate();
				this.musicPlayer.close();
			} catch (java.lang.Exception ex) {
				ex.printStackTrace();
			}
		}
		musicStarted = false;
		// Dropping the closed player makes the next playMusic load the resource afresh.
		this.musicPlayer = null;
	}

	/**
	 * Returns null if createPlayer throws; if a later step throws, the player comes back only
	 * partly set up.
	 */
	private Player loadPlayer(String resource, String type) {
		Player newPlayer = null;
		try {
			newPlayer = Manager.createPlayer(getClass().getResourceAsStream(
					resource), type);
			// Every player reports to this listener, music included; only the current effect's
			// stop event clears the effect state.
			newPlayer.addPlayerListener(this);
			newPlayer.realize();
			newPlayer.prefetch();

			// Sound effects get a fixed volume; the drill drop sound is quieter
			if (resource.indexOf(".amr") >= 0) {
				VolumeControl volumeControl = (VolumeControl) newPlayer
						.getControl("VolumeControl");
				if (null != volumeControl) {
					volumeControl.setLevel(resource.indexOf("ddrp") >= 0 ? 20 : 75);
				}
			}
		} catch (java.lang.Exception ex) {
			ex.printStackTrace();
		}

		return newPlayer;
	}

	private static SoundManager instance = new SoundManager();

	private SoundManager() {
		musicPlayer = null;
		currentSfx = null;
		// 4096 marks that no effect is playing or queued
		playingIndex = 4096;
		pendingIndex = 4096;
		musicStarted = false;
		// The slot number is the priority: slot 0 wins over every other slot.
		sfxPlayers = new Player[6];

		sfxPlayers[0] = loadPlayer("/sfx/dead.amr", "audio/amr");
		sfxPlayers[1] = loadPlayer("/sfx/end.amr", "audio/amr");
		sfxPlayers[3] = loadPlayer("/sfx/dmnd.amr", "audio/amr");
		sfxPlayers[4] = loadPlayer("/sfx/ddrp.amr", "audio/amr");
		sfxPlayers[5] = loadPlayer("/sfx/bdrp.amr", "audio/amr");
		sfxPlayers[2] = loadPlayer("/sfx/expl.amr", "audio/amr");

	}

	private Player[] sfxPlayers;

	private Player currentSfx;

	private int playingIndex;

	private int pendingIndex;

	private Player musicPlayer;

	private boolean musicStarted;

	private void stopCurrentSfx() {
		if (null == this.currentSfx) {
			return;
		}
		// Only a started effect is stopped and rewound; playingIndex is cleared later, when the
		// listener sees the stop.
		if (Player.STARTED == this.currentSfx.getState()) {
			try {
				this.currentSfx.stop();
			} catch (java.lang.Exception ex) {
				ex.printStackTrace();
			}

			try {
				this.currentSfx.setMediaTime(0L);
			} catch (java.lang.Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	public void onSfxIndex(int index) {
	}

	private final SaveData config = SaveData.getInstance();

	public void queueSfx(int index) {
		if (!config.soundOn) {
			return;
		}

		if (null == sfxPlayers[index]) {
			return;
		}

		// A lower index has higher priority
		if (index > this.pendingIndex) {
			return;
		}

		if (index >= this.playingIndex) {
			return;
		}

		this.pendingIndex = index;
	}

	public void interruptSfx() {
		if (!config.soundOn) {
			return;
		}

		if (4096 == this.pendingIndex) {
			return;
		}

		// A pending slot with no player is dropped instead of interrupting the current effect.
		if (null == sfxPlayers[this.pendingIndex]) {
			this.pendingIndex = 4096;
			return;
		}

		this.stopCurrentSfx();
	}

	public void playQueuedSfx() {
		if (!config.soundOn) {
			return;
		}

		if (4096 == this.pendingIndex) {
			return;
		}

		if (null == sfxPlayers[this.pendingIndex]) {
			this.pendingIndex = 4096;
			return;
		}

		// The pending slot becomes the playing one and the queue is emptied before playback
		// starts.
		this.playingIndex = this.pendingIndex;
		this.pendingIndex = 4096;

		this.currentSfx = this.sfxPlayers[this.playingIndex];
		if (null != this.currentSfx) {
			try {
				this.currentSfx.setMediaTime(0L);
			} catch (MediaException ex) {
				ex.printStackTrace();
			}
			try {
				this.currentSfx.prefetch();
			} catch (MediaException ex) {
				ex.printStackTrace();
			}
			try {
				this.currentSfx.start();
			} catch (MediaException ex) {
				ex.printStackTrace();
			}

		}
	}

	public void playerUpdate(Player player, String str, Object obj) {
		// Events from the music player or from an effect that is no longer current leave the
		// effect state unchanged.
		if (player == this.currentSfx && (STOPPED == str || END_OF_MEDIA == str)) {
			this.playingIndex = 4096;
			this.currentSfx = null;
		}
	}
}
