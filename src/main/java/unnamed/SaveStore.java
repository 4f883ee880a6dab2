/*
 * Gives keyed access to game data stored in pages, through one shared instance. open must run
 * first: it builds the PagedRecordStore from the name given on first creation, then reads page
 * metadata from an install resource and a record store. After open, loadRecord, openStream and
 * readString fetch by short key, first checking either of two ShortKeyMap caches. streamToRecords
 * copies a page from an input stream into record store records, moves to numbered overflow stores
 * when space runs out, and rewrites that page's metadata record. onReset frees both caches and
 * closes the pages.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveStore extends GameObject
{
  /**
   * The suffix is appended to the store name for the PagedRecordStore and to each resource-backed
   * page name.
   */
  public static final String STORE_EXTENSION = ".bw";
  public static final String INSTALL_PATH = "/install";
  public String storeName;
  /**
   * These per-page arrays are indexed by page number and created together by allocate.
   */
  public int[] recordIds;
  public short[] recordKeys;
  public byte[][] recordData;
  public int[] recordSizes;
  public byte[] recordTypes;
  /**
   * Holds the record id of each page's metadata record; -1 means the record has not been added
   * yet.
   */
  private int[] recordHandles;
  public String[] recordStrings;
  public byte[][] extra;
  private ShortKeyMap objectCache;
  private ShortKeyMap stringCache;
  public PagedRecordStore pages;
  public String title;
  public byte[] data;
  public short version;
  public String label;
  public static short minCode;
  public static short maxCode;
  public static SaveStore instance;
  
  /**
   * Each construction replaces the shared instance, so the newest SaveStore is what getInstance
   * returns.
   */
  public SaveStore()
  {
    this.storeName = null;
    this.recordIds = null;
    this.recordKeys = null;
    this.recordStrings = null;
    this.recordSizes = null;
    this.recordTypes = null;
    this.recordStrings = null;
    this.recordHandles = null;
    instance = this;
    this.objectCache = new ShortKeyMap(false, true);
    this.stringCache = new ShortKeyMap(false, true);
    this.objectId = 1;
  }
  
  public static SaveStore getInstance()
  {
    return getInstance(null);
  }
  
  /**
   * The name is used only when the instance is first created; later calls return the existing
   * store and ignore it.
   */
  public static SaveStore getInstance(String name)
  {
    if (instance == null)
    {
      instance = new SaveStore();
      instance.storeName = name;
    }
    return instance;
  }
  
  public final ChainNode createController()
  {
    this.controller = new ChunkReader((byte)7, super.createController(), this);
    return this.controller;
  }
  
  /**
   * The pages are built only once. Each call then reads page key 1, discards its first byte, and
   * reads this object's state from the rest.
   */
  public final void open() throws IOException
  {
    if (this.pages == null)
    {
      readInstallHeader();
      loadFromRecords(true);
    }
    InputStream inputStream;
    (inputStream = this.pages.readAt((short)1)).read();
    
    readState(new DataInputStream(inputStream));
  }
  
  private boolean cacheObject(short key, Object obj)
  {
    // A return of -1 from the map is treated as a failed insert.
    if (this.objectCache.putObject(key, obj) != -1) {
      return true;
    }
    return false;
  }
  
  private Object getCachedObject(short key)
  {
    return this.objectCache.getObject(key);
  }
  
  public final boolean dropCached(short key)
  {
    if (this.objectCache.removeKey(key) != -1) {
      return true;
    }
    return false;
  }
  
  /**
   * The cache is checked first; on a miss the object is loaded from the pages. When caching is
   * requested but the insert fails, null is returned even though loading worked. A read failure
   * also gives null.
   */
  public final GameObject loadRecord(short key, boolean cache)
  {
    GameObject obj;
    if ((obj = (GameObject)getCachedObject(key)) == null) {
      try
      {
        if (((obj = GameObject.load(this.pages.readAt(key))) != null) && 
          (cache) && (!cacheObject(key, obj)))
        {
          obj = null;
        }
      }
      catch (IOException e)
      {
        obj = null;
      }
    }
    return obj;
  }
  
  public final InputStream openStream(short key, boolean cache)
  {
    InputStream stream = null;
    Object obj;
    // A cached entry may be a byte array, wrapped in a new stream each time, or a stream returned
    // as is.
    if ((obj = getCachedObject(key)) == null) {
      try
      {
        stream = this.pages.readAt(key);
        if (cache)
        {
          // With caching, the whole record is read into an array of its unpacked size and cached,
          // and a fresh stream over that array is returned. Later calls then reuse the bytes
          // without touching the pages.
          byte[] bytes = new byte[this.pages.getUnpackedSize(key)];
          new DataInputStream(stream).readFully(bytes);
          Runtime.getRuntime().gc();
          cacheObject(key, bytes);
          stream = new ByteArrayInputStream(bytes);
        }
      }
      catch (IOException e)
      {
        // After a failure the method returns whatever stream was assigned before it, possibly
        // null.
        e.printStackTrace();
      }
    } else if ((obj instanceof byte[]))
    {
      stream = new ByteArrayInputStream((byte[])obj);
    }
    else if ((obj instanceof InputStream))
    {
      stream = (InputStream)obj;
    }
    return stream;
  }
  
  private int getRecordSize(short key)
  {
    return this.pages.getUnpackedSize(key);
  }
  
  public final boolean readString(short key, boolean cache, StringBuffer buffer)
  {
    Object obj;
    // The string cache filled by cacheStrings is checked before the general object cache.
    if ((obj = (String)this.stringCache.getObject(key)) == null) {
      obj = (String)getCachedObject(key);
    }
    boolean ok = true;
    // The buffer is emptied first, so on success it holds only this string. If caching fails, the
    // method returns false but the buffer still holds the string.
    buffer.setLength(0);
    try
    {
      if (obj == null)
      {
        DataInputStream in = new DataInputStream(this.pages.readAt(key));
        buffer.append(in.readUTF());
        if ((cache) && 
          (!cacheObject(key, buffer.toString())))
        {
          ok = false;
        }
      }
      else
      {
        buffer.append(obj);
      }
    }
    catch (IOException e)
    {
      ok = false;
    }
    return ok;
  }
  
  public final boolean cacheStrings(short from, short to)
  {
    boolean ok;
    try
    {
      // Strings for keys from through to are loaded into the string cache in one pass; any read
      // error gives false.
      ok = this.pages.readRange(from, to, this.stringCache);
    }
    catch (IOException e)
    {
      ok = false;
    }
    return ok;
  }
  
  public final int releaseString(short key)
  {
    return this.stringCache.removeObject(key);
  }
  
  private int clearStrings()
  {
    return this.stringCache.clear();
  }
  
  /**
   * After a reset both caches and the pages are null, so open would build the pages again.
   */
  public final void onReset()
  {
    if (this.objectCache != null)
    {
      this.objectCache.clear();
      this.objectCache = null;
    }
    if (this.stringCache != null)
    {
      this.stringCache.clear();
      this.stringCache = null;
    }
    if (this.pages != null)
    {
      this.pages.close();
      this.pages = null;
    }
  }
  
  /**
   * Opens the store file and reads the install resource. Its layout is: one skipped int, then a
   * page count byte, then per page an id int, a key short, a byte-counted data block, a size int
   * and a boolean. Without the resource, a single page is assumed.
   */
  private byte readInstallHeader()
    throws IOException
  {
    byte b;
    
    openStoreFile();
    InputStream localInputStream;
    if ((localInputStream = this.pages.getResource("/install")) != null)
    {
      DataInputStream localObject2 = new DataInputStream(localInputStream);
      localObject2.readInt();
      
      b = localObject2.readByte();
      allocate(b);
      for (int i1 = 0; i1 < b; i1++)
      {
        this.recordIds[i1] = localObject2.readInt();
        this.recordKeys[i1] = localObject2.readShort();
        byte byteCount;
        if ((byteCount = localObject2.readByte()) > 0)
        {
          this.recordData[i1] = new byte[byteCount];
          for (byte b1 = 0; b1 < byteCount; b1++)
          {
            this.recordData[i1][b1] = localObject2.readByte();
          }
        }
        else
        {
          this.recordData[i1] = null;
        }
        this.recordSizes[i1] = localObject2.readInt();
        // A true flag marks the page as type 0, read from a named resource; false marks it as type
        // 2.
        this.recordTypes[i1] = (byte)(localObject2.readBoolean() ? 0 : 2);
        
        this.recordHandles[i1] = -1;
      }
      return b;
    }
    b = 1;
    allocate((byte)1);
    return b;
  }
  
  private void openStoreFile()
  {
    StringBuffer buffer;
    (buffer = new StringBuffer(this.storeName)).append(STORE_EXTENSION);
    this.pages = new PagedRecordStore(buffer.toString());
  }
  
  /**
   * With more than one page, page metadata comes from the record store named after the store. If
   * that store is absent, it is created and one metadata record is written per page. If it exists,
   * the stored records are read back. A single page is instead opened as page 0 covering keys 0
   * through Short.MAX_VALUE.
   */
  private boolean loadFromRecords(boolean load)
  {
    boolean ok = false;
    int pageCount;
    if ((pageCount = this.recordSizes == null ? 0 : this.recordSizes.length) > 1)
    {
      ok = true;
      RecordStore store = null;
      int exists = 0;
      try
      {
        exists = (store = RecordStore.openRecordStore(this.storeName, false)) != null ? 1 : 0;
      }
      catch (RecordStoreNotFoundException e)
      {
        exists = 0;
      }
      catch (Exception e)
      {
        ok = false;
      }
      if (!ok) {
        return false;
      }
      try
      {
        if (exists == 0)
        {
          store = RecordStore.openRecordStore(this.storeName, true);
          for (byte page = 0; page < pageCount; page++)
          {
            switch (this.recordTypes[page])
            {
            case 0: 
              // A type 0 page is named by its number, so page 3 becomes "3" and is later opened as
              // "/3.bw" by openPages.
              this.recordStrings[page] = new Byte(page).toString();
              break;
            case 2: 
              this.recordStrings[page] = new String();
              break;
            }
            writeRecord(page, store);
          }
        }
        else
        {
          RecordEnumeration records = store.enumerateRecords(null, null, false);
          while (records.hasNextElement())
          {
            ByteArrayInputStream bytes = new ByteArrayInputStream(records.nextRecord());
            DataInputStream in;
            // Each record begins with its page number, so the enumeration order does not matter.
            byte page = (in = new DataInputStream(bytes)).readByte();
            this.recordTypes[page] = in.readByte();
            switch (this.recordTypes[page])
            {
            case 0: 
              this.recordStrings[page] = in.readUTF();
              break;
            case 2: 
              this.recordStrings[page] = null;
              in.readUTF();
              break;
            case 1: 
              {
                byte count;
                if ((count = in.readByte()) > 0)
                {
                  this.pages.splits[page] = new short[count];
                  for (int c = 0; c < count; c++)
                  {
                    this.pages.splits[page][c] = in.readShort();
                  }
                }
                else
                {
                  this.pages.splits[page] = null;
                }
                this.recordStrings[page] = null;
                break;
              }
            }
            this.recordHandles[page] = in.readInt();
          }
        }
        store.closeRecordStore();
        if (load)
        {
          ok = openPages();
        }
      }
      catch (Exception e)
      {
        ok = false;
      }
    }
    else if (load)
    {
      try
      {
        ok = this.pages.openPage((byte)0, this.storeName, (short)0, Short.MAX_VALUE);
      }
      catch (IOException e)
      {
        ok = false;
      }
    }
    return ok;
  }
  
  /**
   * Writes one metadata record: the page byte, the type byte, then the type's payload, then the
   * record's own id. For a new page the bytes are first added without the id to obtain one, then
   * the id is appended and the record is overwritten with setRecord.
   */
  private void writeRecord(byte page, RecordStore store)
    throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out;
    (out = new DataOutputStream(bytes)).writeByte(page);
    out.writeByte(this.recordTypes[page]);
    byte splitCount;
    switch (this.recordTypes[page])
    {
    case 0: 
      out.writeUTF(this.recordStrings[page]);
      break;
    case 2: 
      out.writeUTF(new String());
      break;
    case 1: 
      splitCount = 0;
      if (this.pages.splits[page] != null) {
        splitCount = (byte)this.pages.splits[page].length;
      }
      out.writeByte(splitCount);
      for (int c = 0; c < splitCount; c++)
      {
        out.writeShort(this.pages.splits[page][c]);
      }
    }
    if (this.recordHandles[page] == -1)
    {
      this.recordHandles[page] = store.addRecord(bytes.toByteArray(), 0, bytes.size());
    }
    out.writeInt(this.recordHandles[page]);
    store.setRecord(
      this.recordHandles[page], bytes
      .toByteArray(), 0, bytes
      .size());
  }
  
  private boolean openPages()
    throws IOException
  {
    boolean ok = true;
    
    int pageCount = this.recordKeys.length;
    // Pages are opened in order and the loop ends at the first failure; type 2 pages open nothing.
    for (byte page = 0; ok;)
    {
      if (page >= pageCount) {
        return ok;
      }
      short first = getBound(page, true);
      short last = getBound(page, false);
      switch (this.recordTypes[page])
      {
      case 1: 
        ok = this.pages.loadRecord(page, first, last);
        break;
      case 0: 
        StringBuffer name;
        (name = new StringBuffer()).append('/');
        name.append(this.recordStrings[page]);
        name.append(STORE_EXTENSION);
        ok = this.pages.openPage(page, name.toString(), first, last);
      }
      page = (byte)(page + 1);
    }
    return ok;
  }
  
  private void allocate(byte size)
  {
    this.pages.allocate(size);
    if (size > 1)
    {
      this.recordIds = new int[size];
      this.recordKeys = new short[size];
      this.recordData = new byte[size][];
      this.recordSizes = new int[size];
      this.recordTypes = new byte[size];
      this.recordHandles = new int[size];
      this.recordStrings = new String[size];
    }
  }
  
  /**
   * True when the page that holds the key is of a type other than 2; with no key table it is
   * false.
   */
  public final boolean isPersistent(short key)
  {
    byte index;
    boolean bool = false;
    if ((index = findIndex(key)) >= 0) {
      bool = this.recordTypes[index] != 2;
    }
    return bool;
  }
  
  /**
   * Scans down from the last page to the first whose starting key is at or below the given key.
   * With keys {0, 100, 200}, key 150 gives page 1. Key -5 falls below every start and wraps to the
   * last page, 2.
   */
  private byte findIndex(short paramShort)
  {
    byte index;
    if (this.recordKeys == null)
    {
      index = -1;
    }
    else
    {
      int m = this.recordKeys.length;
      index = (byte)(m - 1);
      while (paramShort < this.recordKeys[index])
      {
        if (--index == -1)
        {
          index = (byte)(m - 1);
          break;
        }
      }
    }
    return index;
  }
  
  /**
   * Returns the number of bytes copied. It returns -3 when the page's size exceeds the available
   * space or the store is full, -4 when the stream ends early, and -1 on any other error. Progress
   * is signalled as onKeyUp(0) followed by onKeyDown with the page size.
   */
  public final int streamToRecords(byte pageId, InputStream inputStream, Listener eventListener)
  {
    try
    {
      StringBuffer localObject1;
      RecordStore localRecordStore = RecordStore.openRecordStore((localObject1 = this.pages.pageName(pageId)).toString(), true);
      if (this.recordSizes[pageId] > localRecordStore.getSizeAvailable()) {
        return -3;
      }
      if (eventListener != null)
      {
        eventListener.onKeyUp(0);
        eventListener.onKeyDown(this.recordSizes[pageId]);
      }
      DataInputStream localDataInputStream = new DataInputStream(inputStream);
      short s1 = getBound(pageId, true);
      short s2 = getBound(pageId, false);
      int i = this.pages.readHeader(pageId, localDataInputStream, s1, s2, false);
      
      this.pages.writeRecord(pageId, localRecordStore);
      int n = this.pages.offsets[pageId].length;
      int i1 = 0;
      for (int m = 0; m < n; m++)
      {
        if (this.pages.lengths[pageId][m] > i1) {
          i1 = this.pages.lengths[pageId][m];
        }
      }
      // One buffer sized for the largest chunk plus two bytes serves every chunk, since each chunk
      // is its length plus two bytes.
      byte[] localObject10 = new byte[i1 + 2];
      byte part = 1;
      ShortKeyMap localShortKeyMap2 = null;
      
      for (short s = 0; s < n; s++)
      {
        int i2 = 0;
        int i3 = this.pages.lengths[pageId][s] + 2;
        int i4 = 0;
        // Bytes are read one at a time until the chunk is full or the stream ends.
        while ((i2 != -1) && (i4 < i3))
        {
          if ((i2 = inputStream.read()) != -1) {
            localObject10[(i4++)] = ((byte)i2);
          }
        }
        if (i4 != i3)
        {
          localRecordStore.closeRecordStore();
          return -4;
        }
        i += i4;
        if (eventListener != null) {
          eventListener.onKeyUp(i);
        }
        // Either too little reported space or a full-store exception sends the chunk to an
        // overflow store.
        boolean i6 = i4 > localRecordStore.getSizeAvailable();
        if (!i6) {
          try
          {
            localRecordStore.addRecord(localObject10, 0, i4);
          }
          catch (RecordStoreFullException localRecordStoreFullException)
          {
            i6 = true;
          }
        }
        // store is full: continue in a numbered overflow store
        if (i6)
        {
          StringBuffer localObject11;
          (localObject11 = new StringBuffer(localObject1.toString())).append('.');
          byte b7 = part++;
          localObject11.append(b7);
          try
          {
            localRecordStore.closeRecordStore();
          }
          catch (Exception localException13) {}
          localRecordStore = RecordStore.openRecordStore(localObject11.toString(), true);
          if (localShortKeyMap2 == null) {
            localShortKeyMap2 = new ShortKeyMap(false, false);
          }
          // The chunk index where each overflow store starts is recorded as a key; only the keys
          // are read later.
          localShortKeyMap2.lookupOrInsert(s, (short)32768);
          
          localRecordStore.addRecord(localObject10, 0, i4);
        }
        this.pages.offsets[pageId] = null;
      }
      try
      {
        inputStream.close();
        localRecordStore.closeRecordStore();
      }
      catch (Exception localException1) {}
      RecordStore localRecordStore2 = RecordStore.openRecordStore(this.storeName, false);
      this.recordStrings[pageId] = null;
      // The copied page becomes type 1. Its splits begin with 0 followed by the chunk indices
      // where overflow began, so overflows at chunks 40 and 75 give {0, 40, 75}.
      this.recordTypes[pageId] = 1;
      n = localShortKeyMap2 == null ? 0 : localShortKeyMap2.size;
      if (n > 0)
      {
        this.pages.splits[pageId] = new short[n + 1];
        this.pages.splits[pageId][0] = 0;
        for (i1 = 0; i1 < n; i1++)
        {
          this.pages.splits[pageId][(i1 + 1)] = localShortKeyMap2.keys[i1];
        }
      }
      else
      {
        this.pages.splits[pageId] = null;
      }
      // The page's metadata record in the main store is rewritten so the next loadFromRecords sees
      // the new type and splits.
      writeRecord(pageId, localRecordStore2);
      try
      {
        localRecordStore2.closeRecordStore();
      }
      catch (Exception localException2) {}
      return i;
    }
    catch (RecordStoreFullException localRecordStoreFullException1)
    {
      return -3;
    }
    catch (Exception localException4)
    {
      return -1;
    }
  }
  
  // first (lower) or last (upper) key belonging to a page
  private short getBound(byte paramByte, boolean paramBoolean)
  {
    // With keys {0, 100, 200}, page 1 has lower bound 99 and upper bound 199, page 2 has upper
    // bound Short.MAX_VALUE, and page 0 keeps its lower key 0 because it is not positive.
    short s1;
    if (paramBoolean)
    {
      if ((s1 = this.recordKeys[paramByte]) <= 0) {
        return s1;
      }
    }
    else
    {
      if (paramByte >= this.recordKeys.length - 1) {
        return Short.MAX_VALUE;
      }
      s1 = this.recordKeys[(paramByte + 1)];
    }
    return (short)(s1 - 1);
  }
}
