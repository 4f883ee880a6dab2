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

/**
 * One store shared by every caller. Records come from a paged resource file, with their state kept
 * in an RMS record store named by storeName.
 */
public final class SaveStore extends GameObject
{
  public static final String STORE_EXTENSION = ".bw";
  public static final String INSTALL_PATH = "/install";
  public String storeName;
  public int[] recordIds;
  public short[] recordKeys;
  public byte[][] recordData;
  public int[] recordSizes;
  public byte[] recordTypes;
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
   * The name is used only on the first call; later calls return the existing store unchanged.
   */
  public static SaveStore getInstance(String paramString)
  {
    if (instance == null)
    {
      instance = new SaveStore();
      instance.storeName = paramString;
    }
    return instance;
  }
  
  public final ChainNode createController()
  {
    this.controller = new ChunkReader((byte)7, super.createController(), this);
    return this.controller;
  }
  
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
  
  private boolean cacheObject(short paramShort, Object paramObject)
  {
    if (this.objectCache.putObject(paramShort, paramObject) != -1) {
      return true;
    }
    return false;
  }
  
  private Object getCachedObject(short paramShort)
  {
    return this.objectCache.getObject(paramShort);
  }
  
  public final boolean dropCached(short paramShort)
  {
    if (this.objectCache.removeKey(paramShort) != -1) {
      return true;
    }
    return false;
  }
  
  public final GameObject loadRecord(short paramShort, boolean cache)
  {
    GameObject obj;
    // A cached object is returned directly. If caching was asked for and the cache will not take
    // the object, null is returned even though the load worked.
    if ((obj = (GameObject)getCachedObject(paramShort)) == null) {
      try
      {
        if (((obj = GameObject.load(this.pages.readAt(paramShort))) != null) && 
          (cache) && (!cacheObject(paramShort, obj)))
        {
          obj = null;
        }
      }
      catch (IOException localIOException)
      {
        obj = null;
      }
    }
    return obj;
  }
  
  public final InputStream openStream(short paramShort, boolean cache)
  {
    InputStream cached = null;
    Object obj;
    if ((obj = getCachedObject(paramShort)) == null) {
      try
      {
        cached = this.pages.readAt(paramShort);
        if (cache)
        {
          // With caching, the whole record is read into memory and the caller gets a fresh byte
          // stream over it, so the page stream is not shared.
          byte[] bytes = new byte[this.pages.getUnpackedSize(paramShort)];
          new DataInputStream(cached).readFully(bytes);
          Runtime.getRuntime().gc();
          cacheObject(paramShort, bytes);
          cached = new ByteArrayInputStream(bytes);
        }
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    } else if ((obj instanceof byte[]))
    {
      cached = new ByteArrayInputStream((byte[])obj);
    }
    else if ((obj instanceof InputStream))
    {
      cached = (InputStream)obj;
    }
    return cached;
  }
  
  private int getRecordSize(short paramShort)
  {
    return this.pages.getUnpackedSize(paramShort);
  }
  
  public final boolean readString(short key, boolean cache, StringBuffer buffer)
  {
    Object obj;
    // The string cache filled by linkRecord is checked before the general object cache.
    if ((obj = (String)this.stringCache.getObject(key)) == null) {
      obj = (String)getCachedObject(key);
    }
    boolean bool = true;
    buffer.setLength(0);
    try
    {
      if (obj == null)
      {
        DataInputStream localObject1 = new DataInputStream(this.pages.readAt(key));
        buffer.append(localObject1.readUTF());
        if ((cache) && 
          (!cacheObject(key, buffer.toString())))
        {
          bool = false;
        }
      }
      else
      {
        buffer.append(obj);
      }
    }
    catch (IOException localIOException)
    {
      bool = false;
    }
    return bool;
  }
  
  public final boolean cacheStrings(short from, short to)
  {
    int i = 0;
    boolean bool;
    try
    {
      bool = this.pages.readRange(from, to, this.stringCache);
    }
    catch (IOException localIOException)
    {
      bool = false;
    }
    return bool;
  }
  
  public final int releaseString(short key)
  {
    return this.stringCache.removeObject(key);
  }
  
  private int clearStrings()
  {
    return this.stringCache.clear();
  }
  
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
      
      // The record count is a signed byte. With no install resource, a single page is assumed and
      // the per-record arrays stay unallocated.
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
        // A true flag gives type 0, which is stored as a named file page. A false flag gives type
        // 2, which isPersistent reports as not persistent.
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
    (buffer = new StringBuffer(this.storeName)).append(".bw");
    this.pages = new PagedRecordStore(buffer.toString());
  }
  
  private boolean loadFromRecords(boolean load)
  {
    boolean bool = false;
    int j;
    // A single page is opened directly as page 0, covering keys 0 to Short.MAX_VALUE; only a
    // multi-page store uses the RMS index.
    if ((j = this.recordSizes == null ? 0 : this.recordSizes.length) > 1)
    {
      bool = true;
      RecordStore localRecordStore = null;
      int i2 = 0;
      try
      {
        i2 = (localRecordStore = RecordStore.openRecordStore(this.storeName, false)) != null ? 1 : 0;
      }
      catch (RecordStoreNotFoundException localRecordStoreNotFoundException)
      {
        i2 = 0;
      }
      catch (Exception localException1)
      {
        bool = false;
      }
      if (!bool) {
        return false;
      }
      try
      {
        if (i2 == 0)
        {
          // Creating the store is the first run, so one index record is written for every page.
          localRecordStore = RecordStore.openRecordStore(this.storeName, true);
          for (byte b = 0; b < j; b++)
          {
            switch (this.recordTypes[b])
            {
            case 0: 
              this.recordStrings[b] = new Byte(b).toString();
              break;
            case 2: 
              this.recordStrings[b] = new String();
              break;
            }
            writeRecord(b, localRecordStore);
          }
        }
        else
        {
          RecordEnumeration localRecordEnumeration = localRecordStore.enumerateRecords(null, null, false);
          while (localRecordEnumeration.hasNextElement())
          {
            ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(localRecordEnumeration.nextRecord());
            DataInputStream localDataInputStream;
            // Each index record starts with its page number, so records may come back in any
            // order.
            byte k = (localDataInputStream = new DataInputStream(localByteArrayInputStream)).readByte();
            this.recordTypes[k] = localDataInputStream.readByte();
            switch (this.recordTypes[k])
            {
            case 0: 
              this.recordStrings[k] = localDataInputStream.readUTF();
              break;
            case 2: 
              this.recordStrings[k] = null;
              localDataInputStream.readUTF();
              break;
            case 1: 
              {
                byte count;
                if ((count = localDataInputStream.readByte()) > 0)
                {
                  this.pages.splits[k] = new short[count];
                  for (int c = 0; c < count; c++)
                  {
                    this.pages.splits[k][c] = localDataInputStream.readShort();
                  }
                }
                else
                {
                  this.pages.splits[k] = null;
                }
                this.recordStrings[k] = null;
                break;
              }
            }
            this.recordHandles[k] = localDataInputStream.readInt();
          }
        }
        localRecordStore.closeRecordStore();
        if (load)
        {
          bool = openPages();
        }
      }
      catch (Exception localException2)
      {
        bool = false;
      }
    }
    else if (load)
    {
      try
      {
        bool = this.pages.openPage((byte)0, this.storeName, (short)0, Short.MAX_VALUE);
      }
      catch (IOException localIOException)
      {
        bool = false;
      }
    }
    return bool;
  }
  
  private void writeRecord(byte paramByte, RecordStore paramRecordStore)
    throws Exception
  {
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream dataOutputStream;
    (dataOutputStream = new DataOutputStream(localByteArrayOutputStream)).writeByte(paramByte);
    dataOutputStream.writeByte(this.recordTypes[paramByte]);
    byte byteCount;
    switch (this.recordTypes[paramByte])
    {
    case 0: 
      dataOutputStream.writeUTF(this.recordStrings[paramByte]);
      break;
    case 2: 
      dataOutputStream.writeUTF(new String());
      break;
    case 1: 
      byteCount = 0;
      if (this.pages.splits[paramByte] != null) {
        byteCount = (byte)this.pages.splits[paramByte].length;
      }
      dataOutputStream.writeByte(byteCount);
      for (int b = 0; b < byteCount; b++)
      {
        dataOutputStream.writeShort(this.pages.splits[paramByte][b]);
      }
    }
    if (this.recordHandles[paramByte] == -1)
    {
      this.recordHandles[paramByte] = paramRecordStore.addRecord(localByteArrayOutputStream.toByteArray(), 0, localByteArrayOutputStream.size());
    }
    dataOutputStream.writeInt(this.recordHandles[paramByte]);
    paramRecordStore.setRecord(
      this.recordHandles[paramByte], localByteArrayOutputStream
      .toByteArray(), 0, localByteArrayOutputStream
      .size());
  }
  
  private boolean openPages()
    throws IOException
  {
    boolean bool = true;
    
    int m = this.recordKeys.length;
    for (byte b = 0; bool;)
    {
      if ((b >= m)) {
        return bool;
      }
      short s1 = getBound(b, true);
      short s2 = getBound(b, false);
      switch (this.recordTypes[b])
      {
      case 1: 
        bool = this.pages.loadRecord(b, s1, s2);
        break;
      case 0: 
        StringBuffer localStringBuffer;
        (localStringBuffer = new StringBuffer()).append('/');
        localStringBuffer.append(this.recordStrings[b]);
        localStringBuffer.append(".bw");
        bool = this.pages.openPage(b, localStringBuffer.toString(), s1, s2);
      }
      b = (byte)(b + 1);
    }
    return bool;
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
  
  public final boolean isPersistent(short key)
  {
    byte index;
    boolean bool = false;
    if ((index = findIndex(key)) >= 0) {
      bool = this.recordTypes[index] != 2;
    }
    return bool;
  }
  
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
      // Scans down from the last page to find the highest page whose first key is not above the
      // key. A key below every start falls back to the last page.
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
  
  public final int streamToRecords(byte pageId, InputStream inputStream, Listener eventListener)
  {
    try
    {
      StringBuffer localObject1;
      RecordStore localRecordStore = RecordStore.openRecordStore((localObject1 = this.pages.pageName(pageId)).toString(), true);
      // Fails with -3 before any copying if the whole page will not fit in the available space.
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
      byte[] localObject10 = new byte[i1 + 2];
      byte part = 1;
      ShortKeyMap localShortKeyMap2 = null;
      
      for (short s = 0; s < n; s++)
      {
        int i2 = 0;
        // Each chunk is its stored length plus two extra bytes; a short read returns -4.
        int i3 = this.pages.lengths[pageId][s] + 2;
        int i4 = 0;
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
      this.recordTypes[pageId] = 1;
      n = localShortKeyMap2 == null ? 0 : localShortKeyMap2.size;
      if (n > 0)
      {
        // splits begins with chunk 0, followed by the first chunk index of each overflow store.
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
    short s1;
    if (paramBoolean)
    {
      // A lower bound that is zero or less is returned unchanged. Any other bound is one less than
      // the page's own start key, or one less than the next page's start key for the upper bound.
      // The last page's upper bound is Short.MAX_VALUE.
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
