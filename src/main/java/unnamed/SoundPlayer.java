/*
 * Loads a set of sound resources, keyed by short ids and read through SaveStore, into JSR-135
 * players that are realized and prefetched up front, then plays, stops and sets their volume by
 * id. Players and their ids sit in two parallel arrays whose first playerCount slots are filled:
 * loadSounds fills and compacts them, getPlayer looks up by id, and play can swap an unknown id
 * into a slot that is not playing. readHeader takes two bytes from every stream before its player
 * is made, setting the shared mimeIndex and volume fields. After loading, a muted MIDI and WAV
 * player are run together to decide playbackOk.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final public class SoundPlayer
{
	/**
	 * Created lazily by getInstance; release sets it back to null, so the next getInstance builds
	 * a new object.
	 */
	private static SoundPlayer instance = null;
	
    /**
     * First header byte of the last stream read; getMimeType maps it to a content type.
     */
    private int mimeIndex = 0;
    /**
     * Second header byte of the last stream read, applied to each new player; it is 100 until a
     * header is read.
     */
    private int volume = 100;

	/**
	 * Holds the control of whichever player setPlayerVolume or getPlayerVolume looked at last;
	 * each call overwrites it.
	 */
	private VolumeControl volumeControl;
	/**
	 * Parallel to soundIds: slot i plays the sound whose id is soundIds[i], and getPlayer searches
	 * only the first playerCount slots.
	 */
	private Player[] players;
    private short playerCount = 0;
	/**
	 * Starts true and turns false only when loadSounds finds no MIDI or no WAV player, or the
	 * muted mix check fails.
	 */
	private boolean playbackOk = true;
	private boolean initialized = false;

	private short[] soundIds;

    public static final int CODE_21 = 21;
    public static final int CODE_23 = 23;
    public static final int CODE_24 = 24;
    public static final int CODE_26 = 26;
    public static final int CODE_28 = 28;
    public static final int CODE_29 = 29;
    public static final int CODE_31 = 31;
    public static final int CODE_33 = 33;
    public static final int CODE_35 = 35;
    public static final int CODE_36 = 36;
    public static final int CODE_38 = 38;
    public static final int CODE_40 = 40;
    public static final int CODE_41 = 41;
    public static final int CODE_43 = 43;
    public static final int CODE_45 = 45;
    public static final int CODE_47 = 47;
    public static final int CODE_48 = 48;
    public static final int CODE_50 = 50;
    public static final int CODE_52 = 52;
    public static final int CODE_53 = 53;
    public static final int CODE_55 = 55;
    public static final int CODE_57 = 57;
    public static final int CODE_59 = 59;
    public static final int CODE_60 = 60;
    public static final int CODE_62 = 62;
    public static final int CODE_64 = 64;
    public static final int CODE_65 = 65;
    public static final int CODE_67 = 67;
    public static final int CODE_69 = 69;
    public static final int CODE_71 = 71;
    public static final int CODE_72 = 72;
    public static final int CODE_74 = 74;
    public static final int CODE_76 = 76;
    public static final int CODE_77 = 77;
    public static final int CODE_79 = 79;
    public static final int CODE_81 = 81;
    public static final int CODE_83 = 83;
    public static final int CODE_84 = 84;
    public static final int CODE_86 = 86;
    public static final int CODE_88 = 88;
    public static final int CODE_89 = 89;
    public static final int CODE_91 = 91;
    public static final int CODE_93 = 93;
    public static final int CODE_95 = 95;
    public static final int CODE_96 = 96;
    public static final int CODE_98 = 98;
    public static final int CODE_100 = 100;
    public static final int CODE_101 = 101;
    public static final int CODE_103 = 103;
    public static final int CODE_105 = 105;
    public static final int CODE_107 = 107;
    public static final int CODE_108 = 108;

	/**
	 * Synchronized so two threads can't each build an instance.
	 */
	private static synchronized SoundPlayer getInstance()
	{
		if (instance == null)
		{
			instance = new SoundPlayer();
		}
		return instance;
	}

	/**
	 * Replaces any loaded set with players for ids, in order, and returns how many were kept. An
	 * id with no stream, no player, or an IOException or MediaException is skipped, so ids {5,7,9}
	 * with no stream for 7 give players [p5,p9] and return 2.
	 */
	private short loadSounds(short[] ids)
	{
		int count = ids.length;
		playerCount = 0;

		SoundPlayer kept = instance;
        if (initialized) release();
		// release also clears the singleton, but loading goes on in the same object
		instance = kept;

		// An empty list returns 0 with initialized left false.
		if (count < 1) return 0;

		initialized = true;
		players = new Player[count];
		soundIds = new short[count];

		for (int i = 0; i < count; i++)
		{
			try
			{
				InputStream in;
				// A missing stream skips this id; if an earlier player has left PREFETCHED, the
				// kept players are rebuilt first.
				if ((in = SaveStore.getInstance().openStream(ids[i], false)) == null)
				{
                    if (!allPrefetched())
					{
						reloadAll(ids);
					}
					continue;
				}
				// Consumes the two header bytes, so the player reads only sound data and mimeIndex
				// and volume now describe this resource.
				readHeader(in);

                Player player;
                if ((player = Manager.createPlayer(in, getMimeType())) == null)
				{
                    continue;
                }
				player.realize();
				player.prefetch();

                // If an earlier player is no longer PREFETCHED, this one is dropped, the earlier
                // ones are rebuilt and loading stops with the count so far, skipping the mix check
                // below.
                if (!allPrefetched())
				{
					releasePlayer(player, in);
                    reloadAll(ids);
					return playerCount;
                }
				// A player that did not reach PREFETCHED ends loading; later ids are not tried.
				if (player.getState() != Player.PREFETCHED)
				{
					releasePlayer(player, in);
					return playerCount;
                }
				// playerCount doubles as the next free slot, so kept players stay packed at the
				// front even when ids are skipped.
				players[playerCount] = player;
				soundIds[playerCount] = ids[i];
				playerCount++;
				setPlayerVolume(player, volume);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (MediaException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				// Any other exception skips the id, rebuilding earlier players only if one has
				// left PREFETCHED.
				if (!allPrefetched())
				{
					reloadAll(ids);
				}
			}
		}
		// Shrinks both arrays to playerCount, dropping the null slots left by skipped ids.
		compact();

		count = players.length;
		int midiIndex = -1;
		for (int i = 0; i < count; i++)
		{
			// Takes the first player whose content type contains midi, such as audio/midi; the WAV
			// search below works the same with wav, such as audio/x-wav.
			if (players[i].getContentType().indexOf("midi") != -1)
			{
				midiIndex = i;
				break;
			}
		}

		int wavIndex = -1;
		for (int i = 0; i < count; i++)
		{
			if (players[i].getContentType().indexOf("wav") != -1)
			{
				wavIndex = i;
				break;
			}
		}
		if (wavIndex == -1 || midiIndex == -1)
		{
			playbackOk = false;
		}
		else{
			// Play MIDI and WAV together muted to check that the device can mix them
			int midiLevel = getPlayerVolume(players[midiIndex]);
			int wavLevel = getPlayerVolume(players[wavIndex]);
			setPlayerVolume(players[midiIndex], 0);
			setPlayerVolume(players[wavIndex], 0);
			try
			{
				players[midiIndex].start();
				players[wavIndex].start();
				// After half a second both media times should have moved; a time of 0 means that
				// player did not advance while the other ran.
				Thread.sleep(500L);

				long midiTime = players[midiIndex].getMediaTime();
				long wavTime = players[wavIndex].getMediaTime();

				if (midiTime == 0L || wavTime == 0L ) playbackOk = false;

				players[midiIndex].stop();
				players[wavIndex].stop();
			}
			catch(Exception e)
			{
				// A check that throws has not shown the mix, and must not leave a player running.
				playbackOk = false;
				stop(soundIds[midiIndex]);
				stop(soundIds[wavIndex]);
			}

			// Saved levels are restored whether or not the check passed.
			setPlayerVolume(players[midiIndex], midiLevel);
			setPlayerVolume(players[wavIndex], wavLevel);
		}
		return playerCount;
	}

	/**
	 * False for an id not among the loaded players.
	 */
	private boolean isPrefetched(short soundId)
	{
		Player player = getPlayer(soundId);
		if (player == null) return false;

		if (player.getState() == Player.PREFETCHED)
		{
			return true;
		}
		return false;
	}

	private boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Loads soundId into the slot chosen by findFirstIdle, closing whatever player was there. The
	 * slot's id is set to -1 first, so when createPlayer fails the slot matches no id and false is
	 * returned.
	 */
	private boolean reloadPlayer(short soundId)
	{
		int i = findFirstIdle();
		if (i == -1) return false;
		Player player;

		player = players[i];
		soundIds[i] = -1;
		if (player != null)
		{
			try
			{
				player.deallocate();
				player.close();
			}
			catch (IllegalStateException ise) {}
		}

		player = createPlayer(soundId);
		if (player != null)
		{
			players[i] = player;
			soundIds[i] = soundId;
		}
		if (player == null) return false;
		return true;
	}

	/**
	 * Closes every player and drops the arrays and the singleton.
	 */
	private void release()
	{
		closeAll();
		players = null;
		soundIds = null;
		initialized = false;
		instance = null;
	}

	/**
	 * Plays one tone through Manager.playTone at level 100; tone is a MIDI note number and
	 * duration is in milliseconds. Only a MediaException gives false.
	 */
	private static boolean playTone(int tone, int duration)
	{
		boolean success;

		try
		{
			Manager.playTone(tone, duration, 100);
			success = true;
		}
		catch (MediaException me)
		{
			success = false;
		}

		return success;
	}

	/**
	 * An unknown id is first loaded into a slot chosen by findFirstIdle; true means the sound was
	 * started.
	 */
	private boolean play(short soundId, boolean loop)
	{
		Player player = getPlayer(soundId);

		// When reloadPlayer succeeds the lookup is repeated to fetch the new player.
		if (player == null && reloadPlayer(soundId)) player = getPlayer(soundId);
		if (player != null)
		{
			try
			{
				int state = player.getState();
				// A closed player can't be used, an unrealized one is prepared, and a running one
				// is stopped so it restarts.
				switch (state)
				{
					case Player.CLOSED:		return false;
					case Player.UNREALIZED:	player.realize(); player.prefetch(); break;
					case Player.STARTED:	player.stop(); break;
					default: break;
				}
				if (state != Player.PREFETCHED) player.prefetch();

				// A loop count of -1 repeats until stopped; 1 plays once.
				if (loop) player.setLoopCount(-1);
				else player.setLoopCount(1);
				try
				{
					// Rewinds to the start; a MediaException here is ignored and the sound plays
					// from its current position.
					player.setMediaTime(0L);
				}
				catch (MediaException me) {}
				player.start();
			}
			catch (MediaException me)
			{
				return false;
			}
		}

		if (player == null) return false;
		return true;
	}

	/**
	 * True only when the player was running and stop succeeded; an unknown id or an idle player
	 * gives false.
	 */
	private boolean stop(short soundId)
	{
		boolean ok = false;
		Player player = getPlayer(soundId);

		if (player == null) return ok;

		if (player.getState() == Player.STARTED)
		{
			try
			{
				player.stop();
				ok = true;
			}
			catch (MediaException me)
			{
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * Null for an unknown id, or when the player throws IllegalStateException, as JSR-135 players
	 * do when unrealized or closed.
	 */
	private String getContentType(short soundId)
	{
		String contentType = null;
		Player player = getPlayer(soundId);
		if (player != null)
		{
			try
			{
				contentType = player.getContentType();
			}
			catch (IllegalStateException ise)
			{
				contentType = null;
			}
		}
		return contentType;
	}

	private boolean setVolume(short soundId, int volume)
	{
		return setPlayerVolume(getPlayer(soundId), volume);
	}

	private int getVolume(short soundId)
	{
		return getPlayerVolume(getPlayer(soundId));
	}

	private boolean isAnyPlaying()
	{
		// Checks every slot of players, not only the first playerCount.
		int countPlayers = players.length;
		for (int i = 0; i < countPlayers; i++)
		{
			if (players[i].getState() == Player.STARTED)
			{
				return true;
			}
		}
		return false;
	}

	private boolean isPlaying(short soundId)
	{
		Player player = getPlayer(soundId);
		if (player == null) return false;

		if (player.getState() == Player.STARTED)
		{
			return true;
		}
		return false;
	}

	private static boolean isSupported()
	{
		return true;
	}

	private boolean isPlaybackOk()
	{
		return playbackOk;
	}

	/**
	 * True when each of the first playerCount slots holds a PREFETCHED player, and so true when
	 * playerCount is 0.
	 */
	private boolean allPrefetched()
	{
        for (int i = 0; i < playerCount; i++)
		{
            if (players[i] == null) return false;
            if (players[i].getState() != Player.PREFETCHED) return false;
        }
        return true;
    }

	/**
	 * Closes all players, then recreates the first playerCount from their stored ids; a slot whose
	 * recreation fails stays null.
	 */
	private void reloadAll(short[] ids)
	{
		closeAll();
		int count = playerCount;
		for (int i = 0; i < count; i++)
		{
			Player player = createPlayer(soundIds[i]);
			players[i] = player;
		}
	}

	private void closeAll()
	{
		// IllegalStateException from one player is ignored so the rest still close and every slot
		// ends null.
		int countPlayers = players.length;
		for (int i = 0; i < countPlayers; i++)
		{
			Player player = players[i];
			if (player == null) continue;
			try
			{
				player.deallocate();
				player.close();
			}
			catch (IllegalStateException ise) {}
			players[i] = null;
		}
	}

	private Player getPlayer(short soundId)
	{
		// Linear search; with duplicate ids the first slot wins.
		int countLoadedPlayers = playerCount;
		for (int i = 0; i < countLoadedPlayers; i++)
		{
			if (soundIds[i] != soundId) continue;
				return players[i];
		}
		return null;
	}

	/**
	 * False when player is null or has no VolumeControl; JSR-135 levels run from 0 to 100.
	 */
	private boolean setPlayerVolume(Player player, int volume)
	{
		if (player == null) return false;
		volumeControl = (VolumeControl) player.getControl("VolumeControl");
		if (volumeControl != null)
		{
			volumeControl.setLevel(volume);
		}
		if (volumeControl == null) return false;
		return true;
    }

	/**
	 * -1 means no player or no volume control.
	 */
	private int getPlayerVolume(Player player)
	{
		int volume = -1;
		if (player == null) return volume;
		volumeControl = (VolumeControl) player.getControl("VolumeControl");
		if (volumeControl != null)
		{
			volume = volumeControl.getLevel();
		}
		return volume;
	}

	/**
	 * Closes a player that was never stored, closes its stream and compacts the arrays to
	 * playerCount.
	 */
	private void releasePlayer(Player player, InputStream in)
	{
		if (player != null)
		{
			try
			{
				player.deallocate();
				player.close();
			}
			catch (IllegalStateException ise) {}
		}
		try
		{
			in.close();
		}
		catch (IOException ioe) {}
		compact();
	}

	private void compact()
	{
		// Copies non-null slots in order into arrays of length playerCount, assuming no more than
		// playerCount are non-null: [p5,null,p9] with playerCount 2 becomes [p5,p9].
		short[] newIdArr = new short[playerCount];
		Player[] newPlayerArr = new Player[playerCount];
		int oldSize = players.length;
		int last = 0;
		for (int i = 0; i < oldSize; i++)
		{
			if (players[i] != null)
			{
				newIdArr[last] = soundIds[i];
				newPlayerArr[last] = players[i];
				last++;
			}
		}
		soundIds = newIdArr;
		players = newPlayerArr;
	}

	/**
	 * Returns a realized, prefetched player at the header's volume, or null when there is no
	 * stream or an IOException or MediaException occurs.
	 */
	private Player createPlayer(short soundId)
	{
        Player player = null;
        try
		{
            InputStream in;
            if ((in = SaveStore.getInstance().openStream(soundId, false)) != null)
			{
                readHeader(in);

                player = Manager.createPlayer(in, getMimeType());
                player.realize();
                player.prefetch();

                setPlayerVolume(player, volume);
            }
			else
			{
                player = null;
            }
        }
		catch (IOException | MediaException ioe)
		{
            ioe.printStackTrace();
        }
        return player;
	}

	// First byte of a sound resource selects the MIME type, second byte the volume
    private boolean readHeader(InputStream in)
	{
        try
		{
            // read returns -1 at end of stream, which getMimeType turns into null.
            mimeIndex = in.read();
			volume = in.read();
			return true;
        }
		catch (IOException ioe)
		{
            return false;
        }
    }

	private String getMimeType()
	{
		String mimeType;
		// Index 0 and any unlisted value give null; indexes 4 and 8 give the same type.
		switch (mimeIndex)
		{
			case 0:
			{
				mimeType = null;
				break;
			}
			case 1:
			{
				mimeType = "audio/aac";
				break;
			}
			case 2:
			{
				mimeType = "text/x-emelody";
				break;
			}
			case 3:
			{
				mimeType = "audio/x-ems";
				break;
			}
			case 4:
			{
				mimeType = "audio/imelody";
				break;
			}
			case 5:
			{
				mimeType = "kws-audio/x-kws";
				break;
			}
			case 6:
			{
				mimeType = "audio/mfi";
				break;
			}
			case 7:
			{
				mimeType = "audio/midi";
				break;
			}
			case 8:
			{
				mimeType = "audio/imelody";
				break;
			}
			case 9:
			{
				mimeType = "audio/nokia_ringing_tones";
				break;
			}
			case 10:
			{
				mimeType = "audio/mid";
				break;
			}
			case 11:
			{
				mimeType = "audio/rtx";
				break;
			}
			case 12:
			{
				mimeType = "audio/x-sagem";
				break;
			}
			case 13:
			{
				mimeType = "audio/x-sagem1.0";
				break;
			}
			case 14:
			{
				mimeType = "audio/x-sagem2.0";
				break;
			}
			case 15:
			{
				mimeType = "application/x-smaf";
				break;
			}
			case 16:
			{
				mimeType = "applicaton/vnd.yamaha.smaf-phrase";
				break;
			}
			case 17:
			{
				mimeType = "audio/sp-midi";
				break;
			}
			case 18:
			{
				mimeType = "audio/aiff";
				break;
			}
			case 19:
			{
				mimeType = "audio/amr";
				break;
			}
			case 20:
			{
				mimeType = "audio/amr-wb";
				break;
			}
			case 21:
			{
				mimeType = "audio/basic";
				break;
			}
			case 22:
			{
				mimeType = "application/x-pmd";
				break;
			}
			case 23:
			{
				mimeType = "application/x-shockwave-flash";
				break;
			}
			case 24:
			{
				mimeType = "audio/mp3";
				break;
			}
			case 25:
			{
				mimeType = "audio/vnd.qcelp";
				break;
			}
			case 26:
			{
				mimeType = "audio/x-wav";
				break;
			}
			default:
			{
				mimeType = null;
				break;
			}
		}
		return mimeType;
	}

	/**
	 * Returns -1 when there are no player slots.
	 * Otherwise the first slot not playing, or slot 0 when every slot plays.
	 */
	private int findFirstIdle()
	{
		int count;
		if ((count = players.length) == 0)
		{
			return -1;
		}
		for (int i = 0; i < count; i++)
		{
			// Any state other than STARTED counts as idle, including CLOSED.
			if (players[i].getState() != Player.STARTED)
            {
				return i;
            }
		}
		return 0;
	}
}
