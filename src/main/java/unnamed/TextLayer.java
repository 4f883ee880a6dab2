/*
 * Base for text drawn from a strip of fixed-size glyphs, where a character's glyph is its position
 * in alphabet; createController installs a type-8 ChunkReader, which loadGlyphs then uses.
 */
package unnamed;

public abstract class TextLayer extends GameObject 
{
	public boolean horizontal = true;
	public char[] alphabet = null;
	public byte charWidth = 0;
	public byte charHeight = 0;
	public short imageId = -1;
	public short stripX = 0;
	public short stripY = 0;

	public abstract void render( Object target, StringBuffer text, int x, int top, int width, int start, int length, 
			boolean underline, int color );

	public ChainNode createController() 
	{
		super.controller = new ChunkReader( (byte) 8, super.createController(), this );
		return super.controller;
	}

	public final byte indexOf( char ch ) 
	{
		if( this.alphabet != null ) 
		{
			int count = this.alphabet.length;
			
			// The i >= 0 test ends the loop once the byte index wraps past 127, so only the first
			// 128 characters are searched.
			for( byte i = 0; i >= 0 && i < count; i++ ) 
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

	public final boolean loadGlyphs( Listener listener, boolean unpacked ) 
	{
		return ( (ChunkReader) super.controller ).accept( listener, unpacked );
	}
}
