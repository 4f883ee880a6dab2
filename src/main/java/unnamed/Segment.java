package unnamed;

/**
 * A sprite placed at a cell position, drawn through that sprite while enabled.
 */
public final class Segment extends GameObject 
{
	public Sprite owner;
	public short[] extra = null;
	public short index = -1;
	public short ownerId;
	public byte transform = 0;
	public byte extraType = -1;
	public boolean enabled = true;
	public boolean flagged;
	public ObjectPool pool = null;

	public Segment() 
	{
		this.place( null, (short) 0, (short) 0, true );
	}
	
	private Segment( Sprite sprite, int index, int level, boolean enabled ) 
	{
		this.place( sprite, (short) index, (short) level, enabled );
	}

	public Segment( Sprite sprite, ObjectPool pool, short index ) 
	{
		// Takes its position from the sprite and registers the pool that gets it back on
		// reset.
		this.place( sprite, sprite.position[ 0 ], sprite.position[ 1 ], true );
		this.pool = pool;
		this.index = index; 
	}

	private void place( Sprite sprite, short x, short y, boolean enabled ) 
	{
		this.owner = sprite;
		this.ownerId = (sprite == null) ? 0 : sprite.objectId;
		super.position[ 0 ] = x;
		super.position[ 1 ] = y;
		this.enabled = enabled;
		super.objectType = 4;
	}

	public final ChainNode createController() 
	{
		super.controller = new ChunkReader( (byte) 4, super.createController(), this );
		return super.controller;
	}

	public final short[] getAnchor() 
	{
		return this.owner.getAnchor();
	}

	/**
	 * Disabled segments draw nothing.
	 */
	private void forward(Object target, int x, int y, byte transform) 
	{
		if( this.enabled )
		{
			this.owner.draw( target, x, y, transform );
		}
	}

	/**
	 * Returns the segment to its default state and gives it back to its pool for reuse.
	 */
	public final void onReset() 
	{
		this.owner = null;
		super.position[ 0 ] = 0;
		super.position[ 1 ] = 0;
		this.enabled = true;
		if( this.pool != null )
        {
            this.pool.release( this );
        }
	}
}
