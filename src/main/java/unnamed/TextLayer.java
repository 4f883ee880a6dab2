package unnamed;

/**
 * Base for text drawn by mapping characters through an optional alphabet.
 */
public abstract class TextLayer extends GameObject 
{
	public boolean visible = true;
	public char[] alphabet = null;
	public byte mode = 0;
	public byte style = 0;
	public short cursor = -1;
	public short offset = 0;
	public short limit = 0;

	public abstract void render( Object obj, StringBuffer text, int startIdx, int endIdx, int idx3, int idx4, int idx5, 
			boolean flag, int idx6 );

	public ChainNode createController() 
	{
		super.controller = new ChunkReader( (byte) 8, super.createController(), this );
		return super.controller;
	}

	/**
	 * Returns the position of ch in the alphabet, or -1 when it is absent or no alphabet is set.
	 * The byte index limits the alphabet to 127 entries.
	 */
	public final byte indexOf( char ch ) 
	{
		if( this.alphabet != null ) 
		{
			int nbrA = this.alphabet.length;
			
			for( byte i = 0; i >= 0 && i < nbrA; i++ ) 
			{
				if( this.alphabet[ i ] == ch )
				{
					return i;
				}
			}
		}
		return -1;
	}

	public void onReset() 
	{
		this.alphabet = null;
	}

	/**
	 * Requires createController to have run first, since it casts the controller.
	 */
	public final boolean apply( Listener entry, boolean enabled ) 
	{
		return ( (ChunkReader) super.controller ).accept( entry, enabled );
	}
}
