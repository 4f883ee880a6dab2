/*
 * Builds the game-wide state held in GameState's static fields. initGame opens the string store
 * and allocates the menu arrays, then calls loadAssets, which runs loadLevelData on the level
 * resource and after that loads fonts, text layers, menu entries and the row-to-group table.
 * Progress goes to a Listener as numbered onKeyUp steps: 1 to 8 come from the level reader and 9
 * to 12 from loadAssets. The constant tables are copied into fresh GameState arrays and the game
 * thread is started only when every step succeeded.
 */
package unnamed;

import com.quarotix.j2me.games.fourthseal.FourthSealMIDlet;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

public final class GameData {
	/**
	 * Within this class only the length is read, in initGame's final progress step.
	 */
	public final short []tileTable = {
		186, 185, 137, 3, 123,
		176, 177, 35, 183, 182, 19,
		33, 251, 178,
		214, 118, 131, 143, 122,
		204, 21, 44, 124, 15,
		8, 45, 51, 210,
		22, 181, 10, 252, 167,
		133, 179, 213, 31, 38, 34,
		180, 134, 36, 184,
	};
	
	/**
	 * Copied into GameState.targetStatMap by initGame.
	 */
	public final short []unitStatMap = {
		-1, -1, 2, 3, -1, 5,
		6, 7, 8, 9, 10, 11, 
		12, 13, 14, 15, -1, -1,
		-1, -1, -1, 21, 22, 23, 
		-1, -1, -1, -1
	};	
	
	/**
	 * Both this table and statLabelIds must keep two rows of three, because initGame copies each
	 * row into GameState arrays fixed at 2 by 3.
	 */
	public final short [][]statIndexes = {
		{ 7, 0, 3 }, 
		{ 1, 6, 13}
	};
	public final short [][]statLabelIds = {
		{ 51, 8, 22 }, 
		{ 15, 45, 171}
	};	

	/**
	 * Copied into GameState.levelNameIds.
	 */
	public final short []idRange = {
		158, 159, 160, 161, 162, 163, 
		164, 165, 166, 155, 156, 157,
	};	

	public final short []playerStatMap = {
		5, 4, 8, 6, -1, -1,
		1, 7, -1, -1, -1, -1,
		-1, 0, -1, -1, 8, 3, 
		-1, 9
	};
	
	/**
	 * Copied into GameState.triggerKinds. boxKinds goes to entranceKinds, and exitKinds and
	 * targetKinds keep their names in GameState.
	 */
	static final public short []slotKinds  = {
		23, 24
	}; 

	static final public short []targetKinds =  {
		 25, 26,
	};	
	
	static final public short []boxKinds  = {
		36, 38
	}; 

	static final public short []exitKinds = {
		37, 39
	};
	
	/**
	 * Each path is trimmed as it is copied into GameState.midiPaths. The same file sits at index 1
	 * and at index 5.
	 */
	public static final String []soundFiles = {
		"/kick.mid", "/chest01.mid", "/chest02.mid", "/sword01.mid", "/sword02.mid", "/chest01.mid"
	};	

	/**
	 * Holds 48 entries, copied unchanged into GameState.comboTracks.
	 */
	static final public byte []attackTracks = {
		 0,  0, 0, 0, 0, 0,
		 0,  0, 0, 0, 0, 0,
		 3,  4, 3, 4, 3, 4, 
		 3,  4, 3, 0, 0, 0,
		 0,  0, 0, 0, 0, 0,
		 0,  0, 0, 0, 0, 0,
		 0,  0, 0, 0, 0, 0,
		 0,  3, 4, 3, 4, 0
	};
	
	/**
	 * Sets both monospace fonts and returns true unconditionally, so the result reports no
	 * failure.
	 */
	public static boolean initFonts() {
		GameState.bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		GameState.smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		return true;
	} 	
	
	/**
	 * Reads one level file in a fixed order: size, id list, groups, slot pairs, spawn rows, frame
	 * tables, then paths. Each section starts with a short count, so the file layout must match
	 * this sequence exactly. A null listener loads only shared data and skips slot, progress and
	 * cursor setup. Any read failure returns false, leaving GameState partly filled.
	 */
	public static boolean loadLevelData(InputStream inStream, Listener progress) {
		boolean res = true;
		short []refs;
		int cnt, cnt2, rows;
		// Cleared before the try, so if the very first reads fail the rule list stays null.
		GameState.gameRules = null;
		try {
			DataInputStream in = new DataInputStream(inStream);
			GameState.levelWidth = in.readShort();
			GameState.levelHeight = in.readShort();
			// The first counted section: a short count followed by that many shorts.
			GameState.gameRules = new short[in.readShort()];
			for (int i = 0; i < GameState.gameRules.length; i++) {
				GameState.gameRules[i] = in.readShort();
			}
			if (progress != null) {
				progress.onKeyUp(1);
			}
			
			// Each group is stored as a label id, a count, then that many entries. columnProgress
			// starts at zero for every group and is set by the slot pairs below.
			GameState.boardTiles = new short[in.readShort()][];
			GameState.columnProgress = new byte[GameState.boardTiles.length];
			GameState.columnLabelIds = new short[GameState.boardTiles.length];

			for(int i = 0; i < GameState.boardTiles.length; i++) {
				GameState.columnLabelIds[i] = in.readShort();
				cnt = in.readShort();
				GameState.boardTiles[i] = new short[cnt]; 
				for(int j = 0; j < GameState.boardTiles[i].length; j++) {
					GameState.boardTiles[i][j] = in.readShort();
				}
			}
			if (progress != null) {
				progress.onKeyUp(2);
			}
			
			int pairCount = in.readShort();
			if (progress != null) {
				// Fixed at 12 rows. With a listener, more than 12 pairs, or a first value that is
				// not a valid group index, throws and the method returns false.
				GameState.learnedSkills = new short[12][3];
			}
			for(int i = 0; i < pairCount; i++) {
				cnt = in.readShort();
				cnt2 = in.readShort();
				if (progress != null) {
					GameState.learnedSkills[i][0] = (short) cnt;
					GameState.learnedSkills[i][1] = (short) cnt2;
					GameState.learnedSkills[i][2] = 1;
					// Marks the group named by the first value with the second value plus one, so
					// a zero flag means the group has no slot. For example, a pair (4, 2) stores 3
					// as the flag of group 4.
					GameState.columnProgress[cnt] = (byte)(cnt2 + 1);
				}
			}
			if (progress != null) {
				// The current and initial counts both start at the number of pairs read.
				GameState.initialLearnedCount = GameState.learnedCount = (byte) pairCount;
			}
			// Snapshot taken after the slot flags are applied, keeping the loaded state apart from
			// later changes to the group flags.
			GameState.initialColumnProgress = new byte[GameState.columnProgress.length];
			System.arraycopy(GameState.columnProgress, 0, GameState.initialColumnProgress, 0, GameState.columnProgress.length);
			
			if (progress != null) {
				progress.onKeyUp(3);
			}
						
			// Every item row is exactly five shorts.
			GameState.itemTable = new short[in.readShort()][5];
			for (int i = 0; i < GameState.itemTable.length; i++) {
				for (int j = 0; j < GameState.itemTable[i].length; j++) {
					GameState.itemTable[i][j] = in.readShort();
				}
			}
			if (progress != null) {
				progress.onKeyUp(4);
			}
			
			GameState.statTables = new short[in.readShort()][][];
			GameState.mapIndex = new short[GameState.statTables.length];
			GameState.enemyTable = new short[GameState.statTables.length][];

			// Each table gives a map index, a column count and a row count, then per row one
			// enemyTable entry followed by that many columns. For example, 2 columns and 3 rows
			// read 3 * (1 + 2) = 9 shorts.
			for(int i = 0; i < GameState.statTables.length; i++) {
				GameState.mapIndex[i] = in.readShort();
				cnt = in.readShort();
				rows = in.readShort();
				GameState.enemyTable[i] = new short[rows];
				GameState.statTables[i] = new short[rows][cnt]; 
				for(int j = 0; j < GameState.statTables[i].length; j++) {
					GameState.enemyTable[i][j] = in.readShort();
					for(int k = 0; k < GameState.statTables[i][j].length; k++) {
						GameState.statTables[i][j][k] = in.readShort();
					}
				}
			}
			if (progress != null) {
				progress.onKeyUp(5);
			}
			
			// Relies on the id list being filled, since the row count and the rows are read from the list
			// above. longestCombo ends as the longest plain or merged row, so buffers sized from
			// it fit either kind.
			GameState.comboSequences = new short[GameState.readRuleCount()][];
			GameState.altSequences = new short[GameState.comboSequences.length][];
			GameState.longestCombo = 0;
			for (int i = 0; i < GameState.comboSequences.length; i++) {
				// readCombo may return null. Null rows are kept in the array but do not count
				// toward longestCombo.
				GameState.comboSequences[i] = GameState.readCombo((short) i);
				if (GameState.comboSequences[i] != null) {
					if (GameState.longestCombo < GameState.comboSequences[i].length) {
						GameState.longestCombo = (short) GameState.comboSequences[i].length;
					}						
				}
			}
			if (progress != null) {
				progress.onKeyUp(6);
			}
			
			// Each row whose required list is not null gets a merged sequence: the plain sequences
			// of the listed rows, joined in list order, with null ones skipped. Rows with no list
			// keep a null alternate.
			for (int i = 0; i < GameState.comboSequences.length; i++) {
				refs = GameState.readRequiredRules((short) i);
				cnt = 0;
				if (refs != null) {
					for (int j = 0; j < refs.length; j++) {
						if (GameState.comboSequences[refs[j]] != null) {
							cnt += GameState.comboSequences[refs[j]].length;
						}
					}
					cnt2 = 0;
					// The first pass summed the lengths, so the array is sized exactly. For
					// example, refs {2, 5} with plain lengths 3 and 4 gives a merged row of 7.
					GameState.altSequences[i] = new short[cnt];
					for (int j = 0; j < refs.length; j++) {
						if (GameState.comboSequences[refs[j]] != null) {
							for (int k = 0; k < GameState.comboSequences[refs[j]].length; k++) {
								GameState.altSequences[i][cnt2++] = GameState.comboSequences[refs[j]][k];
							}
						}
					}
					if (GameState.longestCombo < GameState.altSequences[i].length) {
						GameState.longestCombo = (short) GameState.altSequences[i].length;
					}
				}
			}
			if (progress != null) {
				progress.onKeyUp(7);
			}
			
			if (progress != null) {
				// The bag has one slot per item row, and -1 marks each equip slot as empty.
				GameState.bag = new byte[GameState.itemTable.length];
				GameState.bagCount = 0;
				GameState.bagCursor = 0;
				GameState.equipSlots[0] = GameState.equipSlots[1] = GameState.equipSlots[2] = -1;
			}

			// The count is the number of path entries; each entry reads three two-short points
			// into the point table and then a four-short record into the record table. So the point
			// table holds three times as many elements as the record table.
			GameState.pageLines = new short[cnt=in.readShort()*3][];
			GameState.pages = new short[cnt/3][];
			for(int i = 0; i < GameState.pages.length; i++) {
				for(int j = 0; j < 3; j++) {
					GameState.pageLines[i*3+j] = new short[2];
					for(int k = 0; k < GameState.pageLines[i*3+j].length; k++) {
						GameState.pageLines[i*3+j][k] = in.readShort();
					}
				}
				GameState.pages[i] = new short[4];
				for(int k = 0; k < GameState.pages[i].length; k++) {
					GameState.pages[i][k] = in.readShort();
				}
			}
			if (progress != null) {
				progress.onKeyUp(8);
			}
			in.close();
		} catch (Exception e) {
			res = false;
		}
		// Runs even when the load fails, so the default level id is always recomputed.
		GameState.defaultLevelId = GameState.getRuleValue((short) 3, (short) 7);
		return res;
	}	
	

	/**
	 * Tells the listener 12 through onKeyDown before any work, then reports steps 9 to 12 itself
	 * after loadLevelData's steps 1 to 8. Any exception makes the result false.
	 */
	private boolean loadAssets(String fName, Listener progress, GameState holder) {
		boolean res;
			progress.onKeyDown(12);
			try {
				// The resource path is resolved through the holder's class.
				res = loadLevelData(holder.getClass().getResourceAsStream(fName), progress);
				if (res) {
					GameState.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
					holder.targetMarker = (AnimatedSprite) holder.strings.loadRecord((short) 313, false);
					// The marker's controller runs one update with a null argument before the
					// marker is used.
					holder.targetMarker.controller.handleUpdate(null);
					progress.onKeyUp(9);
					// This result replaces the load result. A false value does not stop the text
					// layers and menus below from loading, but it is what the method returns
					// unless a later step throws.
					res = holder.strings.cacheStrings((short) 2, (short) 252); 

					progress.onKeyUp(10);
					GameState.textRenderer = (TextLayer) holder.strings.loadRecord((short) 254, false);
					// Each text layer runs its controller once and then drops it.
					GameState.textRenderer.dispatch(null);
					GameState.textRenderer.disposeController();

					GameState.hud = (TextLayer) holder.strings.loadRecord((short) 253, false);
					GameState.hud.dispatch(null);
					GameState.hud.disposeController();

					GameState.largeTextRenderer = (TextLayer) holder.strings.loadRecord((short) 255, false);
					GameState.largeTextRenderer.dispatch(null);
					GameState.largeTextRenderer.disposeController();

					progress.onKeyUp(11);
					
					// These writes rely on initGame having allocated every menu row at the size
					// used here. Rows 1 and 3 each have one entry switched off.
					GameState.menuTextIds[0][0] = 186;
					holder.menuItemEnabled[0][0] = true;
					GameState.menuTextIds[0][1] = 183;
					holder.menuItemEnabled[0][1] = true;
					GameState.menuTextIds[0][2] = 137;
					holder.menuItemEnabled[0][2] = true;

					GameState.menuTextIds[0][3] = 3;
					holder.menuItemEnabled[0][3] = true;
					GameState.menuTextIds[0][4] = 114;
					holder.menuItemEnabled[0][4] = true;
					GameState.menuTextIds[0][5] = 123;
					holder.menuItemEnabled[0][5] = true;
					
					GameState.menuTextIds[1][0] = 35;
					holder.menuItemEnabled[1][0] = true;
					GameState.menuTextIds[1][1] = 176;
					holder.menuItemEnabled[1][1] = true;
					GameState.menuTextIds[1][2] = 177;
					holder.menuItemEnabled[1][2] = false;
					GameState.menuTextIds[1][3] = 19;
					holder.menuItemEnabled[1][3] = true;

					GameState.menuTextIds[2][0] = 33;
					holder.menuItemEnabled[2][0] = true;
					GameState.menuTextIds[2][1] = 251;
					holder.menuItemEnabled[2][1] = true;
					GameState.menuTextIds[2][2] = 178;
					holder.menuItemEnabled[2][2] = true;

					GameState.menuTextIds[7][0] = 34;
					holder.menuItemEnabled[7][0] = true;
					GameState.menuTextIds[7][1] = 251;
					holder.menuItemEnabled[7][1] = true;
					GameState.menuTextIds[7][2] = 178;
					holder.menuItemEnabled[7][2] = true;
					
					GameState.menuTextIds[3][0] = 35;
					holder.menuItemEnabled[3][0] = true;
					GameState.menuTextIds[3][1] = 214;
					holder.menuItemEnabled[3][1] = true;
					GameState.menuTextIds[3][2] = 118;
					holder.menuItemEnabled[3][2] = true;
					GameState.menuTextIds[3][3] = 131;
					holder.menuItemEnabled[3][3] = false;
					GameState.menuTextIds[3][4] = 143;
					holder.menuItemEnabled[3][4] = true;
					GameState.menuTextIds[3][5] = 137;
					holder.menuItemEnabled[3][5] = true;
					GameState.menuTextIds[3][6] = 122;
					holder.menuItemEnabled[3][6] = true;
					
					GameState.menuTextIds[4][0] = 35;
					holder.menuItemEnabled[4][0] = true;
					GameState.menuTextIds[4][1] = 204;
					holder.menuItemEnabled[4][1] = true;
					GameState.menuTextIds[4][2] = 143;
					holder.menuItemEnabled[4][2] = true;
					GameState.menuTextIds[4][3] = 183;
					holder.menuItemEnabled[4][3] = true;
					GameState.menuTextIds[4][4] = 137;
					holder.menuItemEnabled[4][4] = true;
					GameState.menuTextIds[4][5] = 123;
					holder.menuItemEnabled[4][5] = true;
					
					GameState.menuTextIds[5][0] = 133;
					holder.menuItemEnabled[5][0] = true;
					GameState.menuTextIds[5][1] = 35;
					holder.menuItemEnabled[5][1] = true;
					GameState.menuTextIds[5][2] = 123;
					holder.menuItemEnabled[5][2] = true;
					
					GameState.menuTextIds[6][0] = 33;
					holder.menuItemEnabled[6][0] = true;
					GameState.menuTextIds[6][1] = 251;
					holder.menuItemEnabled[6][1] = true;
					GameState.menuTextIds[6][2] = 178;
					holder.menuItemEnabled[6][2] = true;
					
					progress.onKeyUp(12);
					// maps each row to the group and position that reference it
					short [][] rowPositions = new short[GameState.readRuleCount()][2];
					short [][] groups = GameState.boardTiles;
					for (short i = 0; i < groups.length; i++) {
						for (short j = 0; j < groups[i].length; j++) {
							if (groups[i][j] > -1) {
								rowPositions[groups[i][j]][0] = i;
								rowPositions[groups[i][j]][1] = j;
							}
						}
					}
					GameState.conditionTable = rowPositions;	
				}
			} catch (Exception e) {
				res = false;
			}
		return res;
	}
	
	public final boolean initGame(GameScreen display, FourthSealMIDlet midlet, String fName, GameState holder) { 
		boolean res = true;
		// These buffers and tables are created before the store opens, so they exist even when
		// startup fails.
		GameState.eventQueue = new byte[15][2];			
		GameState.textBuffer = new StringBuffer();
		GameState.lineBuffer = new StringBuffer();
		
		holder.display = display;
		holder.midlet = midlet;
		GameState.activeEffects = new short[21][7];
		GameState.timestamps = new long[50];
		// Every timestamp starts at -1.
		for (int i = 0; i < GameState.timestamps.length; i++) {
			GameState.timestamps[i] = -1;
		}

		display.repaintNow();
		display.setClip(0, 0, display.getClipWidth(), display.getClipHeight());
		
		try {
			// A failure to get or open the store leaves res false, which skips all later loading.
			holder.strings = SaveStore.getInstance("b");
			holder.strings.open();
		} catch (Exception e) {
			res = false;
		}
		// Read only if the store opened; otherwise both texts stay empty and false is returned.
		if (res) {
			holder.strings.readString((short) 172, false, GameState.textBuffer);
		}
		holder.hintText = GameState.textBuffer.toString();
		if (res) {
			holder.strings.readString((short) 115, false, GameState.textBuffer);
		}
		holder.infoText = GameState.textBuffer.toString();
		// The transition and the status bar are set up even when the store failed to open.
		holder.transition((byte) 0);	
		holder.statusBar = new ProgressBar((short) 315, (short) 0, (short) (1), (short) 0, (byte) 5);
		if (res) {
			// Row sizes 6, 4, 3, 7, 6, 3, 3 and 3 must match the entries loadAssets fills, or the
			// fill throws and loading fails.
			GameState.menuTextIds = new short[8][];
			holder.menuItemEnabled = new boolean[8][];
			GameState.menuTextIds[0] = new short[6];
			holder.menuItemEnabled[0] = new boolean[6];

			GameState.menuTextIds[1] = new short[4];
			holder.menuItemEnabled[1] = new boolean[4];

			GameState.menuTextIds[2] = new short[3];
			holder.menuItemEnabled[2] = new boolean[3];
			
			GameState.menuTextIds[7] = new short[3];
			holder.menuItemEnabled[7] = new boolean[3];  
			
			GameState.menuTextIds[3] = new short[7];
			holder.menuItemEnabled[3] = new boolean[7];

			GameState.menuTextIds[4] = new short[6];
			holder.menuItemEnabled[4] = new boolean[6];
	
			GameState.menuTextIds[5] = new short[3];
			holder.menuItemEnabled[5] = new boolean[3];

			GameState.menuTextIds[6] = new short[3];
			holder.menuItemEnabled[6] = new boolean[3];
	 		// The holder is passed both as the progress listener and as the state to fill.
	 		res = loadAssets(fName, holder, holder);
		}
		// ready records the combined result of opening the store and loading.
		holder.ready = res;
		// The constant tables are copied into new arrays even after a failure, so writes through
		// GameState leave this class's tables unchanged.
		GameState.statFields = new short[2][3];
		GameState.statLabelIds = new short[2][3];
		for (int i = 0; i < statIndexes.length; i++) {
			System.arraycopy(statIndexes[i], 0, GameState.statFields[i], 0, statIndexes[i].length);
			System.arraycopy(statLabelIds[i], 0, GameState.statLabelIds[i], 0, statLabelIds[i].length);
		}
		
		GameState.levelNameIds = new short[idRange.length];
		System.arraycopy(idRange, 0, GameState.levelNameIds, 0, idRange.length);

		GameState.triggerKinds = new short[slotKinds.length];
		System.arraycopy(slotKinds, 0, GameState.triggerKinds, 0, slotKinds.length);
		
		GameState.entranceKinds = new short[boxKinds.length];
		System.arraycopy(boxKinds, 0, GameState.entranceKinds, 0, boxKinds.length);

		GameState.exitKinds = new short[exitKinds.length];
		System.arraycopy(exitKinds, 0, GameState.exitKinds, 0, exitKinds.length);
		GameState.targetKinds = new short[targetKinds.length];
		System.arraycopy(targetKinds, 0, GameState.targetKinds, 0, targetKinds.length);
		GameState.playerStatMap = new short[playerStatMap.length];
		System.arraycopy(playerStatMap, 0, GameState.playerStatMap, 0, playerStatMap.length);
				
		GameState.comboTracks = new byte[attackTracks.length];
		System.arraycopy(attackTracks, 0, GameState.comboTracks, 0, attackTracks.length);
		
		GameState.midiPaths = new String[soundFiles.length];
		for (int i = 0; i < soundFiles.length; i++) {
			GameState.midiPaths[i] = soundFiles[i].trim();
		}
		
		GameState.targetStatMap = new short[unitStatMap.length];
		System.arraycopy(unitStatMap, 0, GameState.targetStatMap, 0, unitStatMap.length);

		// Reports the final progress step, which depends on the size of tileTable.
		// The bar has a range only once the store opened and the load began, so only a full start
		// reports it.
		if (res) {
			// tileTable has 43 entries, so this reports 54. The game thread is started with the
			// holder as its task only after a full start.
			holder.onKeyUp(tileTable.length + 11);
			holder.gameThread = new Thread(holder);
			holder.gameThread.start();
		}
		return res;
	}
}
