/*
 * Holds one actor's animation and movement state on top of an AnimatedSprite. Binding copies the
 * sprite's id and position, and drawing paints the current animation, direction and frame through
 * that sprite. A reset clears the binding and takes the actor out of its pool.
 */
package unnamed;

public final class ActorState extends GameObject {
	public AnimatedSprite actorMap = null;
	public short actorId = 0;
	public int animation = 0;
	public int direction = 0;
	public int frame = 0;
	public long timer = 0;
	public short []spriteCoords = new short[2];
	public int[] pixelPosition = new int[2];
	public boolean visible = true;
	public byte facing = 0;
	public short groupId = -1;
	public ObjectPool pool = null;
	public byte extraType = -1;
	public short []stats = null;
	public short stepPixels = 0;
	public short extraPixelInterval = 0;

	public int []stepStart = new int[2];
	public int[] stepTarget = new int[2];
	public byte tileUnder = 0;

	public short[] targetCell = new short[2];
	public short[] previousCell = new short[2];

	public byte moveAttempts = 0x0;
	public long startTime = 0;

	public ActorState() {
		// Sets the same type code as bind, so an actor built empty carries the same type as a
		// bound one.
		objectType = 2;
	}

	public ActorState(AnimatedSprite map) {
		bind(map);
	}
	
	public ActorState(AnimatedSprite map, ObjectPool pool, short groupId) {
		this.pool = pool;
		this.groupId = groupId;
		bind(map);
	}
	
	private void bind(AnimatedSprite map) {
		objectType = 2;

		actorMap = map;
		actorId = map.objectId;
		position[0] = map.position[0];
		position[1] = map.position[1];
	}
	
	/*
	 *	creates the controller
	 */
	public final ChainNode createController(){
		// Wraps the inherited controller in a ChunkReader of kind 2 and keeps it in the controller
		// field, which is also returned.
		controller = new ChunkReader((byte) 2, super.createController(), this);
		return controller;
	}

	public final short[] getAnchor() {
		// Anchors are indexed by animation, then direction. The packed value is unpacked into the
		// shared spriteCoords array, so each call overwrites the array handed out by the call
		// before.
		int srcIndex = actorMap.anchors[animation][direction];
		unpackInt(srcIndex, spriteCoords, 0);
		return spriteCoords;
	}

	public final void draw(Object g, int x, int y) {
		if (visible) {
			actorMap.paint(g, animation, direction, frame, x, y);
		}
	}

	/**
	 * Also removes itself from its pool, so it is no longer listed once reset.
	 */
	public final void onReset() {
		// The sprite reference is dropped first, so draw must not be called again until the actor
		// is rebound.
		actorMap = null;
		animation = 0;
		direction = 0;
		frame = 0;
		position[0] = 0;
		position[1] = 0;
		if (pool != null) {
			pool.unregister(this);
		}
	}
}
