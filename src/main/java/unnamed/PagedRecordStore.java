/*
 * Serves numbered entries from pages that each cover an inclusive range of global indices, backed
 * by a bundled resource or by RMS record stores. Opening a page parses its header of entry offsets
 * and derives each entry's data length. readAt, readRange and getUnpackedSize then map a global
 * index to its page, position a stream on the entry, read its two-byte size prefix and return raw
 * or decompressed data. A few streams are shared among pages through slots, with slotOwners naming
 * each slot's page, and allocate must run first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class PagedRecordStore
{
	/**
	 * Resource name per page; null means the page's entries come from record stores named by
	 * pageName.
	 */
	private String[] names;
	/**
	 * Per page, the absolute stream position of each entry's size prefix; null for record-store
	 * pages, where each entry is a record of its own.
	 */
	public int[][] offsets;
	/**
	 * Per page, start and end global indices packed by GameObject.packShorts, read back by
	 * pageIndexOf as an inclusive range.
	 */
	private int[] keyRanges;
	private InputStream[] streams = null;
	private byte[] slotOwners = null;
	/**
	 * Whether a slot's stream can be rewound by read then reset instead of being closed and
	 * reopened.
	 */
	private boolean[] markable = null;
	private byte slotCount = 2;
	public String baseName = null;
	/**
	 * Per page, the first local index held by each split record store.
	 */
	public short[][] splits = null;
	public int[][] lengths;
	public int[][] unpackedSizes;
	/**
	 * Static scratch buffers shared by every instance; each read overwrites them.
	 */
	private static short[] rangeStart = new short[2];
	private static int[] lengthBuf = new int[1];
	private static int[] distanceBuf = new int[1];
	private static byte[] header = new byte[2];

	public PagedRecordStore( String baseName ) 
	{
		this.baseName = baseName;
	}

	/**
	 * Must run before any other method, as every table is null until then; the slot count is
	 * capped by pageCount, so one page gets one slot.
	 */
	public final void allocate( byte pageCount ) 
	{
		names = new String[ pageCount ];
		offsets = new int[ pageCount ][];
		lengths = new int[ pageCount ][];
		unpackedSizes = new int[ pageCount ][];
		keyRanges = new int[ pageCount ];
		
		if( slotCount > pageCount )
		{
			slotCount = pageCount;
		}
		streams = new InputStream[ slotCount ];
		slotOwners = new byte[ slotCount ];
		markable = new boolean[ slotCount ];
		
		for( int i = 0; i < slotCount; i++ )
		{
			markable[ i ] = true;
			slotOwners[ i ] = -1;
		}
		splits = new short[ pageCount ][];
	}

	/**
	 * A null name clears the page. Otherwise the page is read from the resource of that name, and
	 * its header is parsed with the sizes loaded.
	 */
	public final boolean openPage( byte pageId, String pageName, short startIdx, short endIdx ) throws java.io.IOException 
	{
		// A slot the page still owns holds the stream of its old resource, so it is freed.
		for( int i = 0; i < slotCount; i++ )
		{
			if( slotOwners[ i ] == pageId )
			{
				closeStream( i );
				slotOwners[ i ] = -1;
			}
		}
		if( pageName == null ) 
		{
			offsets[ pageId ] = null;
			lengths[ pageId ] = null;
			unpackedSizes[ pageId ] = null;
			names[ pageId ] = null;
			keyRanges[ pageId ] = 0;
		} 
		else 
		{
			names[ pageId ] = pageName;
			int openSlot;
			// The name is set before this call because findSlot and openRecordStream use it to
			// choose the resource over a record store.
			if( ( openSlot = findSlot( pageId, (short) -1 ) ) < 0 ) 
			{
				names[ pageId ] = null;
				return false;
			}
			readHeader( pageId, new DataInputStream( streams[ openSlot ] ), startIdx, endIdx, true );
			names[ pageId ] = pageName;
		}
		return true;
	}

	/**
	 * Reads only the header from record 1 of the page's record store and then clears the name and
	 * offsets. Later reads for this page go through the record store, and their sizes are fetched
	 * lazily.
	 */
	public final boolean loadRecord( byte pageId, short startIdx, short endIdx ) 
	{
		RecordStore rs = null;
		
		try 
		{
			// The store is named by pageName, so page 3 of base "lvl" reads "lvl.3".
			rs = RecordStore.openRecordStore( pageName( pageId ).toString(), false );
			byte[] headerData = rs.getRecord( 1 );
			readHeader( pageId, new DataInputStream( new ByteArrayInputStream( headerData ) ), startIdx, endIdx, false );
			names[ pageId ] = null;
			offsets[ pageId ] = null;
			return true;
		} 
		catch( Exception e ) 
		{
			return false;
		} 
		finally 
		{
			if( rs != null )
			{
				try 
				{
					rs.closeRecordStore();
				} 
				catch( Exception e ) {}
			}
		}
	}

	/**
	 * Parses a header and fills offsets, lengths and unpackedSizes, returning the header size.
	 * Each length is the gap to the next offset minus the two-byte prefix, and the last ends at
	 * the total size: offsets {21, 31, 46} with total 60 give lengths {8, 13, 12}. With loadSizes
	 * the entries must follow the header back to back, since each prefix is found by skipping the
	 * previous entry's data. At least one entry is expected.
	 */
	public final int readHeader( byte pageId, DataInputStream dis, short startIdx, short endIdx, boolean loadSizes ) throws IOException 
	{
		// header: 3 leading bytes, total size, entry count, then one offset per entry
		dis.readByte();
		dis.readByte();
		dis.readByte();
		int totalSizes = dis.readInt();
		short count = dis.readShort();
		offsets[ pageId ] = new int[ count ];
		
		for( short i = 0; i < count; i++ )
		{
			offsets[ pageId ][ i ] = dis.readInt();
		}
		// 3 leading bytes, a 4-byte total and a 2-byte count, plus 4 per offset: 3 entries give
		// 21.
		int bytesRead = 9 + count * 4;
		lengths[ pageId ] = new int[ count ];
		for( short i = 0; i < count-1; i++ )
		{
			lengths[ pageId ][ i ] = ( offsets[ pageId ][ i + 1 ] - offsets[ pageId ][ i ] ) - 2;
		}
		lengths[ pageId ][ count - 1 ] = ( totalSizes - offsets[ pageId ][ count - 1 ] ) - 2;
		unpackedSizes[ pageId ] = new int[ count ];
		if( loadSizes ) 
		{
			unpackedSizes[ pageId ][ 0 ] = dis.readShort();
			// A stored size of 0 means the entry is uncompressed, so its size is its data
			// length.
			if( unpackedSizes[ pageId ][ 0 ] == 0 )
			{
				unpackedSizes[ pageId ][ 0 ] = lengths[ pageId ][ 0 ];
			}
			
			for( short i = 1; i < count; i++ ) 
			{
				int len = lengths[ pageId ][ i - 1 ];
				if( len > 0 )
				{
					dis.skipBytes( len );
				}
				unpackedSizes[ pageId ][ i ] = dis.readShort();
				if( unpackedSizes[ pageId ][ i ] == 0 )
				{
					unpackedSizes[ pageId ][ i ] = lengths[ pageId ][ i ];
				}
			}
		} 
		else 
		{
			// A size of -1 marks a size not yet read, which getUnpackedSize fills on demand.
			for( int i = 0; i < count; i++ )
			{
				unpackedSizes[ pageId ][ i ] = -1;
			}
		}
		keyRanges[ pageId ] = GameObject.packShorts( startIdx, endIdx );
		return bytesRead;
	}

	/**
	 * Builds a header record in the format readHeader parses and adds it to rs, returning the new
	 * record id, or -1 when the page has no offsets. The three leading bytes stay zero; lengths
	 * {8, 13, 12} give a total of 39 + 21 = 60.
	 */
	public final int writeRecord( byte pageId, RecordStore rs ) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException 
	{
		if( offsets[ pageId ] == null ) 
		{
			return -1;
		} 
		
		short count = (short) offsets[ pageId ].length;
		int headerSize = 9 + count * 4;
		byte[] recordData = new byte[ headerSize ];
		
		int dataSize = lengths[ pageId ][ 0 ] + 2;
		for( int i = 1; i < count; i++ )
		{
			dataSize += lengths[ pageId ][ i ] + 2;
		}
		int totalSize = dataSize + headerSize;
		short[] halves = new short[2];
		writeInt( totalSize, recordData, 3, halves );

		GameObject.writeShort( count, recordData, 7 );
		for( int i = 0; i < count; i++ ) 
		{
			writeInt( offsets[ pageId ][ i ], recordData, 9 + i * 4, halves );
		}
		return rs.addRecord( recordData, 0, recordData.length );
	}

	/**
	 * Returns a slot whose stream is at the start of the page data, rewinding or reopening a
	 * resource stream; negative when no stream could be opened.
	 */
	private int openSlot( byte pageId, short idx ) throws IOException 
	{
		int slot;
		if( ( slot = findSlot( pageId, idx ) ) == -1 )
		{
			return -1;
		}
		if( names[ pageId ] != null )
		{
			if( markable[ slot ] ) 
			{
				try 
				{
					streams[ slot ].read();
					streams[ slot ].reset();
				} 
				catch( Exception e ) 
				{
					closeStream( slot );
					streams[ slot ] = openRecordStream( pageId, idx );
				}
			} 
			else 
			{
				try 
				{
					streams[ slot ].close();
				} 
				catch( IOException e ) {}

				streams[ slot ] = openRecordStream( pageId, idx );
			}
		}
		return slot;
	}

	/**
	 * Returns a stream over entry idx's decoded data, or null when idx is in no page, no slot
	 * opens or the read fails. A zero size prefix marks a raw entry, so the slot's own stream is
	 * returned at the data; it is rewound or replaced on the slot's next use, so it must be read
	 * first.
	 */
	public final InputStream readAt( short idx ) throws IOException 
	{
		InputStream result = null;
		byte pageId; 
		
		if( ( pageId = pageIndexOf( idx ) ) == -1 )
		{
			return null;
		}
		int slot;
		
		if( ( slot = openSlot( pageId, idx ) ) < 0 )
		{
			return null;
		}
		try 
		{
			GameObject.unpackInt( keyRanges[ pageId ], rangeStart, 0 );
			// With range 100..199, idx 130 becomes local entry 30.
			idx = (short) ( idx - rangeStart[ 0 ] );
			if( offsets[ pageId ] != null )
			{
				streams[ slot ].skip( offsets[ pageId ][ idx ] );
			}
			streams[ slot ].read( header );
			
			short uncompressedSize = GameObject.combineBytes( header[ 0 ], header[ 1 ] );
			
			if( uncompressedSize == 0 )
			{
				result = streams[ slot ];
			}
			else 
			{
				int size = GameObject.toUnsignedInt( uncompressedSize );
				byte[] compressedChunk = new byte[ lengths[ pageId ][ idx ] ];
				streams[ slot ].read( compressedChunk );
				byte[] decompressedChunk = new byte[ size ];
				decompress( compressedChunk, decompressedChunk );
				result = new ByteArrayInputStream( decompressedChunk );
			}
		} 
		catch( Exception e ) 
		{
			// The stream's position is now unknown, so the slot is emptied and its next use
			// reopens it.
			closeStream( slot );
			streams[ slot ] = null;
			slotOwners[ slot ] = -1;
		} 
		return result;
	}

	/**
	 * Reads entries startIdx..endIdx as UTF strings into cache under their global indices. Returns
	 * false if the range spans pages, leaves every page, has an offset of -1 or any entry fails;
	 * an empty range succeeds. After a failure the slot is empty, so later entries also fail
	 * unless the page is a record store, which reopens per entry.
	 */
	public final boolean readRange( short startIdx, short endIdx, ShortKeyMap cache ) throws IOException 
	{
		short idx;
		DataInputStream dis;
		
		if( endIdx < startIdx )
		{
			return true;
		}
		// -100 marks no page seen yet, since -1 already means an unknown index.
		byte pageId = -100; 	
		
		for( idx = startIdx; idx < endIdx+1; idx++ ) 
		{
			byte currentPageId;
			
			if( ( currentPageId = pageIndexOf( idx ) ) == -1 )
			{
				return false;
			}
			if( pageId == -100 ) 
			{
				pageId = currentPageId;
				GameObject.unpackInt( keyRanges[ pageId ], rangeStart, 0 );
			} 
			else if( pageId != currentPageId ) 
			{
				return false;
			}
			
			if( offsets[ pageId ] != null ) 
			{
				int localIdx = idx - rangeStart[ 0 ];
				if( offsets[ pageId ][ localIdx ] == -1 )
				{
					return false;
				}
			}
		}
		
		int slot;
		
		if( ( slot = findSlot( pageId, startIdx ) ) < 0 )
		{
			return false;
		}
		boolean ok = true;
		
		if( names[ pageId ] != null ) 
		{
			if( markable[ slot ] ) 
			{
				try 
				{
					streams[ slot ].read();
					streams[ slot ].reset();
				} 
				catch( Exception e ) 
				{
					closeStream( slot );
					streams[ slot ] = getResource( names[ pageId ] );
				}
			} 
			else 
			{
				try 
				{
					streams[ slot ].close();
				} 
				catch( IOException e ) {}

				streams[ slot ] = getResource( names[ pageId ] );
			}
		}
		
		// Only the first entry is seeked to. The following entries are read in order, one after
		// another.
		// In a record store page each entry is a record of its own, so each is opened in turn.
		int localIdx = startIdx - rangeStart[ 0 ];
		
		if( offsets[ pageId ] != null )
		{
			streams[ slot ].skip( offsets[ pageId ][ localIdx ] );
		}
		
		for( short ii = startIdx; ii < endIdx+1; ii++, localIdx++ ) 
		{
			try 
			{
				if( names[ pageId ] == null && ii > startIdx )
				{
					closeStream( slot );
					streams[ slot ] = openRecordStream( pageId, ii );
				}
				streams[ slot ].read( header );
				
				short uncompressedSize = GameObject.combineBytes( header[ 0 ], header[ 1 ] );
				
				if( uncompressedSize == 0 ) 
				{
					// A raw entry is read straight from the shared stream, so the next pass
					// continues wherever readUTF stopped.
					dis = new DataInputStream( streams[ slot ] );
				}
				else 
				{
					int size = GameObject.toUnsignedInt( uncompressedSize );
					byte[] compressedChunk = new byte[ lengths[ pageId ][ localIdx ] ];
					streams[ slot ].read( compressedChunk );
					byte[] decompressedChunk = new byte[ size ];
					decompress( compressedChunk, decompressedChunk );
					dis = new DataInputStream( new ByteArrayInputStream( decompressedChunk ) );
				}
				cache.putObject( ii, dis.readUTF() );
			} 
			catch( Exception e ) 
			{
				closeStream( slot );
				streams[ slot ] = null;
				slotOwners[ slot ] = -1;
				ok = false;
			} 
		}
		return ok;
	}
	
	/**
	 * A resource page reuses the slot it owns; otherwise the first free slot, or else the last
	 * slot, evicting its page, gets a stream newly opened for idx. Record-store pages never reuse
	 * a slot. Returns -2 when no stream opens. A mark-capable stream is probed by read and reset,
	 * then reopened so it starts at 0 either way.
	 */
	private int findSlot( byte pageId, short idx ) throws IOException 
	{
		int slot = -1;
		
		if( names[ pageId ] != null )
		{
			for( int i = 0; i < slotCount; i++ ) 
			{
				if( slotOwners[ i ] == pageId ) 
				{
					slot = i;
					break;
				}
			}
		}
		
		if( slot == -1 ) 
		{					
			for( int i = 0; i < slotCount; i++ ) 
			{
				if( slotOwners[ i ] == -1 ) 
				{
					slot = i;
					break;
				}
			}

			if( slot == -1 )
			{
				slot = slotCount - 1;
			}
			
			// A free or evicted slot may still hold the stream of its last page.
			closeStream( slot );
			streams[ slot ] = openRecordStream( pageId, idx );
			
			if( streams[ slot ] == null )
			{
				return -2;
			}
			slotOwners[ slot ] = pageId;
			if( names[ pageId ] == null ) 
			{
				markable[ slot ] = false;
				return slot;
			}
			if( streams[ slot ].markSupported() ) 
			{
				try 
				{
					streams[ slot ].read();
					streams[ slot ].reset();
					markable[ slot ] = true;
				} 
				catch( Exception e ) 
				{
					markable[ slot ] = false;
					return slot;
				} 
				finally 
				{
					try 
					{
						streams[ slot ].close();
						
					} 
					catch( IOException e ) {}

					streams[ slot ] = openRecordStream( pageId, idx );
				}
			} 
			else 
			{
				markable[ slot ] = false;
				return slot;
			}
		}
		return slot;
	}
	
	/**
	 * Opens the page's resource, or a stream over the single record holding entry idx;
	 * record-store failures yield null. With splits {0, 100, 200}, local 150 reads record 150 -
	 * 100 + 1 = 51 of store "<base>.<page>.1", and local 50 reads record 50 + 2 = 52 of
	 * "<base>.<page>".
	 */
	private InputStream openRecordStream( byte pageId, short idx ) throws IOException 
	{
		InputStream result = null;
		
		if( names[ pageId ] == null ) 
		{
			RecordStore rs = null;
			try 
			{
				GameObject.unpackInt( keyRanges[ pageId ], rangeStart, 0 );
				short localIdx = (short) ( idx - rangeStart[ 0 ] );
				byte splitIndex = splitIndex( pageId, localIdx );
				
				StringBuffer pageName = pageName( pageId );
				if( splitIndex > 0 )
				{
					pageName.append( '.' ).append( splitIndex );
				}
				rs = RecordStore.openRecordStore( pageName.toString(), false );
				// the unsplit store keeps its header in record 1
				int recordBase = 2;
				if( splitIndex != 0 ) 
				{
					recordBase = 1;
					localIdx = (short) ( localIdx - splits[ pageId ][ splitIndex ] );
				}
				byte[] data = rs.getRecord( (short) ( localIdx + recordBase ) );
				result = new ByteArrayInputStream( data );
			}
			catch( Exception ex ) {}	
			finally 
			{
				if( rs != null )
				{
					try 
					{
						rs.closeRecordStore();
					} 
					catch( Exception err ) {}
				}
			}
		}
		else 
		{
			result = getResource( names[ pageId ] );
		}
		return result;
	}
	
	private void closeStream( int slot ) 
	{
		if( streams[ slot ] != null )
		{
			try 
			{
				streams[ slot ].close();
			} 
			catch( IOException e ) {}
		}
	}
	
	public final InputStream getResource( String name ) throws IOException 
	{
		return getClass().getResourceAsStream( name );
	}
	
	/**
	 * Returns an entry's unpacked size, reading its size field on first use and caching it. Returns
	 * 0 on any failure.
	 */
	public final int getUnpackedSize( short idx ) 
	{
		int size = 0;
		byte pageId = pageIndexOf( idx );
		// An idx in no page gives pageId -1, whose lookup throws into the catch and yields 0.
		try 
		{
			GameObject.unpackInt( keyRanges[ pageId ], rangeStart, 0 );
			idx = (short) ( idx - rangeStart[ 0 ] );
			size = unpackedSizes[ pageId ][ idx ];
			if( size == -1 ) 
			{
				int slot;
				// The slot is found by global index, so the local idx is shifted back.
				if( ( slot = openSlot( pageId, (short) ( idx + rangeStart[ 0 ] ) ) ) < 0 )
				{
					return 0;
				}
				if( offsets[ pageId ] != null )
				{
					streams[ slot ].skip( offsets[ pageId ][ idx ] );
				}
				streams[ slot ].read( header );
				size = GameObject.combineBytes( header[ 0 ], header[ 1 ] );
				if( size == 0 )
				{
					size = lengths[ pageId ][ idx ];
				}
				unpackedSizes[ pageId ][ idx ] = size;
			}
		} 
		catch( Exception e ) 
		{
			size = 0;
		}
		return size;
	}

	/**
	 * Returns the first page whose range holds idx, or -1; its own range array leaves rangeStart
	 * intact for readRange, which reads it between calls.
	 */
	private byte pageIndexOf( short idx ) 
	{
		short[] range = new short[2];
		int pageCount = keyRanges.length;
		
		for( byte i = 0; i < pageCount; i++ ) 
		{
			GameObject.unpackInt( keyRanges[ i ], range, 0 );
			if( idx >= range[ 0 ] && idx <= range[ 1 ] )
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * allocate must run again before further use, as the tables become null.
	 */
	public final void close() 
	{
		for( int i = 0; i < slotCount; i++ ) 
		{
			if( streams[ i ] != null ) 
			{
				try 
				{
					streams[ i ].close();
				} 
				catch( Exception e ) {}

				streams[ i ] = null;
				slotOwners[ i ] = -1;
			}
		}
		offsets = null;
		lengths = null;
		names = null;
		keyRanges = null;
		markable = null;
		splits = null;
	}

	/**
	 * Decodes literals and back references into out, which is filled from 0 and must hold the
	 * whole decoded size. References copy one byte at a time, so overlap repeats: after "ab",
	 * length 4 and distance 2 append "abab".
	 */
	private static void decompress( byte[] data, byte[] out ) 
	{
		int size = data.length;
		if( size < 1 )
		{
			return;
		}
		// the first byte is the escape code; escape + 0 is a literal escape byte,
		// otherwise escape is followed by a varint length and a varint distance
		int escape = data[0] & 255;
		short val = 0;
		int i = 1, outIdx = 0, idx;
		while( true )
		{
			val = (short)( data[i++] & 255 );
			if( val != escape ) 
			{
				out[outIdx++] = (byte) val;
			} 
			else 
			{
				if( data[i] == 0 ) 
				{
					out[outIdx++] = (byte) val;
					i++;
				} 
				else 
				{
					i += readVarint( lengthBuf, data, i );
					i += readVarint( distanceBuf, data, i );
					for( int k = 0; k < lengthBuf[ 0 ]; k++ ) 
					{
						idx = outIdx - distanceBuf[ 0 ];
						val = (short)( 255 & out[idx] );
						out[outIdx++] = (byte) val;
					}
				}
			}
			if( i >= size )
			{
				break;
			}
		}
	}
	
	/**
	 * Reads seven bits per byte, high group first, while the top bit is set: 0x81 0x05 gives (1 <<
	 * 7) | 5 = 133 in 2 bytes.
	 */
	private static final int readVarint( int[] out, byte[] buf, int idx ) 
	{
		byte val = 0;
		int nLen = 0;
		int result = 0;
		do 
		{
			val = buf[idx++];
			result = result << 7 | val & 127;
			nLen++;
		} while( ( val & 128 ) != 0 );
		out[ 0 ] = result;
		return nLen;
	}
	
	private static void writeInt( int value, byte[] buf, int offset, short[] halves ) 
	{
		GameObject.unpackInt( value, halves, 0 );
		GameObject.writeShort( halves[ 0 ], buf, offset );
		GameObject.writeShort( halves[ 1 ], buf, offset+2 );
	}

	public final StringBuffer pageName( byte pageId ) 
	{
		StringBuffer sb = new StringBuffer( baseName );
		sb.append( '.' ).append( pageId );
		return sb;
	}

	/**
	 * Returns the largest split above 0 whose first local index is at most idx, else 0; splits are
	 * expected in ascending order.
	 */
	private byte splitIndex( byte pageId, short idx ) 
	{
		int nbrSplits = 0;
		
		if( splits[ pageId ] != null )
		{
			nbrSplits = splits[ pageId ].length;
		}
		byte result;
		
		if( nbrSplits > 1 ) 
		{
			int i = nbrSplits;
			while( ( result = (byte) ( i - 1 ) ) > 0 && splits[ pageId ][ result ] > idx )
			{
				i = result;
			}
		} 
		else 
		{
			result = 0;
		}
		return result;
	}
}
