/*
 * Base type for a level: it holds a main layer and sublayers, a tile store keyed by sprite id and
 * an object store keyed by object id. Each tile map is a three-level short array that must be
 * built in order: allocateTiles, then allocateRow, then allocateCell, and only then setTileCell.
 * Resource loading is passed on to the LevelLoader controller, and drawing and size come from
 * subclasses.
 */
package unnamed;

public abstract class SceneBase extends GameObject {
	public byte layout = 1;
	public int backgroundColor;
	public Scene mainLayer;
	public Scene[] subLayers;	
	public TileGrid currentLayer;
	public TileGrid[] layers;
	public int[] offset = new int[2];
	public ShortKeyMap tileStore = new ShortKeyMap();
	public short[] mapIds;
	public ShortKeyMap objectStore = new ShortKeyMap(false, true); 
	public short[][] recordIds;
		
	/*
	 * Initiates the Level's controller
	 */
	public final ChainNode createController() {
		// Replaces the inherited controller with a LevelLoader that wraps it. loadResources relies
		// on that type.
		controller = new LevelLoader(super.createController(), this);
		return controller;
	}

	public final short[] getTileCell(AnimatedSprite document, int x, int y) {
		short[] res = null;
		// Returns null when no map exists for the sprite. A missing row or cell inside an existing
		// map throws instead.
		short[][][] map = (short[][][]) tileStore.getObject(document.objectId);
		if (map != null) {
			res = map[x][y];
		}
		return res;
	}

	public final short[] getObjectCells(Sprite object) {
		return tileStore.getValues(object.objectId);
	}

	public final void allocateTiles(AnimatedSprite document, int hSize) {
		short[][][] map = new short[hSize][][];
		tileStore.putObject(document.objectId, map);
	}

	public final void allocateRow(AnimatedSprite document, int hIdx, int vSize) {
		short[][][] map = (short[][][]) tileStore.getObject(document.objectId);
		if (map != null) {
			map[hIdx] = new short[vSize][];
		}
	}

	public final void allocateCell(AnimatedSprite document, int hIdx, int vIdx, int hSize) {
		short[][][] map = (short[][][]) tileStore.getObject(document.objectId);
		if (map != null) {
			map[hIdx][vIdx] = new short[hSize];
		}
	}

	public final void setTileCell(AnimatedSprite document, int hIdx, int vIdx, short []values) {
		short[][][] map = (short[][][]) tileStore.getObject(document.objectId);
		if (map != null) {
			// The cell must already be allocated at least as long as values.
			System.arraycopy(values, 0, map[hIdx][vIdx], 0, values.length);
		}
	}
		
	public final void setLayer(Scene layer) {
		mainLayer = layer;
		if (mainLayer != null) {
			mainLayer.sceneKind = this.layout;
			mainLayer.level = this;
		}
	}

	public final GameObject[] findByType(short typeId) {
		// The first pass counts matches so the result array is sized exactly. Only types 3 and 1
		// get an array; for any other type, or when nothing matches, the result is null.
		int left = objectStore.size, scanned = 0, found = 0;
		for(int i = 0; i < left; i++) {
			if (((GameObject) objectStore.objects[i]).objectType == typeId) {
				found++;
			}
		}

		GameObject[] res = null;
		if (found > 0) {
			switch (typeId) {
			case 3:
				res = new Sprite[found];
				break;
			case 1:
				res = new AnimatedSprite[found];
				break;
			default:
				left = 0;
			}
			GameObject temp;
			for(int i = 0; scanned < found && i < left; i++) {
				temp = ((GameObject) objectStore.objects[i]);
				if (temp.objectType == typeId) {
					res[scanned++] = temp;
				} 
			}
		}
		return res;
	}

	public final int removeByType(short typeId) {
		int removed = 0;
		short[] keys = objectStore.keys;
		// The index steps back after each removal so the same slot is checked again, and the size
		// is read anew on every pass.
		for(int i = 0; i < objectStore.size; i++) {
			if (((GameObject) objectStore.getObject(keys[i])).objectType == typeId) {
				objectStore.removeKey(keys[i]);
				i--;
				removed++;
			}
		}
		return removed;
	}
		
	public final void addObject(GameObject object) {
		objectStore.putObject(object.objectId, object);
	}

	public final GameObject getObject(short objectId) {
		return (GameObject) objectStore.getObject(objectId);
	}

	public final void removeObject(GameObject object) {
		if (mainLayer != null) {
			mainLayer.removeAllMatching(object);
		}
		// subLayers must be set here, although null entries inside it are skipped.
		int cnt = subLayers.length;
		for (int i = 0; i < cnt; i++) {
			if (subLayers[i] != null) {
				subLayers[i].removeAllMatching(object);
			}
		}
		if (object.objectType == 1) {
			((AnimatedSprite) object).clearAll();
		}
		objectStore.removeKey(object.objectId);
	}

	/**
	 * Does nothing while layout is 0. Otherwise the scene offset and the main layer's origin
	 * move together and the given rectangle is redrawn.
	 */
	public final void moveLayer(int dx, int dy, byte mode, int x, int y, int width, int height) {
		if (layout != 0) {
			// The main layer must be a TileGrid whenever layout is nonzero, or this cast throws.
			TileGrid layer = (TileGrid) mainLayer;		
			offset[0] += dx;
			offset[1] += dy;
			if (layer != null) {
				layer.originOffset[0] += dx;
				layer.originOffset[1] += dy;
				layer.paintSprite(mode, x, y, width, height);
			}
		}
	}
		
	public abstract void render(Object g);

	public final boolean loadResources(Listener listener, boolean loadMaps, boolean loadSprites, boolean loadLayers, byte mode, byte threshold) {
		return ((LevelLoader) controller).loadResources(listener, loadMaps, loadSprites, loadLayers, mode, threshold);
	}
		
	/**
	 * mainLayer and every sublayer must be non-null. Objects are reset but stay in the object
	 * store. subLayers is null afterwards, so it must be set again before removeObject or another
	 * reset.
	 */
	public final void onReset() {
		tileStore.clear();
		mainLayer.onReset();
		int count = subLayers.length;
		for (int i = 0; i < count; i++) {
			subLayers[i].onReset();
		}
		count = objectStore.size;
		for (int i = 0; i < count; i++) {
			((GameObject) objectStore.objects[i]).onReset();
		}
		subLayers = null;
	}
	
	public abstract int getWidth();
	public abstract int getHeight();
}
