package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class LevelLoader extends ChainNode
{
  public SceneBase level;
  
  public LevelLoader(ChainNode paramGameObjectCursor, SceneBase paramSceneBase)
  {
    super(paramGameObjectCursor);
    this.level = paramSceneBase;
  }
  
  /**
   * Reads the level in a fixed stream order: direction, index, the two id arrays, sub-layers, an
   * optional main layer, the tile store, tile groups, then map ids.
   */
  public final void loadSelf(DataInputStream stream) throws IOException
  {
    this.level.layout = stream.readByte();
    this.level.backgroundColor = stream.readInt();
    
    this.level.recordIds = new short[2][];
    this.level.recordIds[0] = readShortArray(stream);
    this.level.recordIds[1] = readShortArray(stream);
    int i;
    // A count of zero stores null, not an empty array, so later code must null-check subLayers.
    if ((i = stream.readInt()) == 0)
    {
      this.level.subLayers = null;
    }
    else
    {
      this.level.subLayers = new Scene[i];
      for (int k = 0; k < i; k++)
      {
        Byte type = GameObject.readTypeByte(stream);
        this.level.subLayers[k] = ((Scene)GameObject.lookup(type));
        // A sub-layer whose type byte has no registered class stays null and its state is not
        // read, so its bytes are left in the stream for the next reader.
        if (this.level.subLayers[k] != null)
        {
          this.level.subLayers[k].level = this.level;
          this.level.subLayers[k].readState(stream);
        }
      }
    }
    Scene layer;
    // A zero flag byte means no main layer record follows; setLayer is then not called.
    if (stream.readByte() != 0)
    {
      layer = (Scene)GameObject.lookup(GameObject.readTypeByte(stream));
      if (layer != null)
      {
        layer.level = this.level;
        layer.readState(stream);
        this.level.setLayer(layer);
      }
    }
    
    this.level.tileStore.readFrom(stream);
    short groupCount;
    // A zero or negative group count skips the block, and each nested count is read the same way,
    // so a row or column whose count is not positive stays null.
    if ((groupCount = stream.readShort()) > 0)
    {
      for (int g = 0; g < groupCount; g++)
      {
        short key = stream.readShort();
        short rowCount;
        if ((rowCount = stream.readShort()) > 0)
        {
          short[][][] arrayOfShort = new short[rowCount][][];
          this.level.tileStore.putObject(key, arrayOfShort);
          for (int row = 0; row < rowCount; row++)
          {
            short columnCount;
            if ((columnCount = stream.readShort()) > 0)
            {
              arrayOfShort[row] = new short[columnCount][];
              for (int column = 0; column < columnCount; column++)
              {
                short valueCount;
                if ((valueCount = stream.readShort()) > 0)
                {
                  arrayOfShort[row][column] = new short[valueCount];
                  for (int m = 0; m < valueCount; m++)
                  {
                    arrayOfShort[row][column][m] = stream.readShort();
                  }
                }
              }
            }
          }
        }
      }
    }
    byte i2;
    
    // The map id count is a signed byte, so at most 127 ids fit.
    if ((i2 = stream.readByte()) == 0)
    {
      this.level.mapIds = null;
    }
    else
    {
      this.level.mapIds = new short[i2];
      for (int k2 = 0; k2 < i2; k2++)
      {
        this.level.mapIds[k2] = stream.readShort();
      }
    }
  }
  
  /**
   * Reads an int count and that many shorts; a count of zero returns null rather than an empty
   * array.
   */
  private static short[] readShortArray(DataInputStream paramDataInputStream)
    throws IOException
  {
    int i;
    short[] t;
    if ((i = paramDataInputStream.readInt()) == 0)
    {
      t = null;
    }
    else
    {
      t = new short[i];
      for (int j = 0; j < i; j++)
      {
        t[j] = paramDataInputStream.readShort();
      }
    }
    return t;
  }
  
  /**
   * Ids in tileGrid[1] load as TileMap2 objects and ids in tileGrid[0] as Sprite objects; each
   * loaded object is added to the level.
   */
  public final boolean handleEvent(Listener listener)
  {
    boolean bool;
    if (bool = super.handleEvent(listener))
    {
      int i = this.level.recordIds == null ? 0 : 
        (this.level.recordIds[1] == null ? 0 : this.level.recordIds[1].length);
      for (int j = 0; j < i; j++)
      {
        GameObject paramObject;
        if ((paramObject = (TileMap2)SaveStore.getInstance().loadRecord(this.level.recordIds[1][j], false)) != null)
        {
          paramObject.controller.handleEvent(listener);
          this.level.addObject(paramObject);
        }
      }
      i = this.level.recordIds == null ? 0 : 
        (this.level.recordIds[0] == null ? 0 : this.level.recordIds[0].length);
      for (int j = 0; j < i; j++)
      {
        GameObject paramObject;
        if ((paramObject = (Sprite)SaveStore.getInstance().loadRecord(this.level.recordIds[0][j], false)) != null)
        {
          paramObject.controller.handleEvent(listener);
          this.level.addObject(paramObject);
        }
      }
      // Clearing tileGrid after both passes means a second event adds nothing again.
      this.level.recordIds = ((short[][])null);
      i = this.level.subLayers == null ? 0 : this.level.subLayers.length;
      
      for (int j = 0; j < i; j++)
      {
        this.level.subLayers[j].controller.handleEvent(listener);
      }
      this.level.mainLayer.controller.handleEvent(listener);
    }
    return bool;
  }
  
  public final boolean handleUpdate(Listener listener)
  {
    boolean bool;
    if (bool = super.handleUpdate(listener))
    {
      bool = loadResources(listener, true, true, true, (byte)2, (byte)0);
    }
    return bool;
  }
  
  /**
   * The three flags select tile maps, sprites and layers. The step total sent to onKeyDown must
   * match the onKeyUp calls that follow. With 3 maps, 2 sprites, 4 sub-layers and a nonzero
   * direction, the total is 3 + 2 + (4 + 1) * 2 = 15.
   */
  public final boolean loadResources(Listener paramEventListener, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, byte paramByte1, byte paramByte2)
  {
    TileMap2[] tileMaps = null;
    Sprite[] sprites = null;
    Scene[] layers = null;
    if (paramBoolean1)
    {
      tileMaps = (TileMap2[])this.level.findByType((short)1);
    }
    if (paramBoolean2)
    {
      sprites = (Sprite[])this.level.findByType((short)3);
    }
    if (paramBoolean3)
    {
      layers = this.level.subLayers;
    }
    if (paramEventListener != null)
    {
      int i = 0;
      if (paramBoolean1)
      {
        i += tileMaps == null ? 0 : tileMaps.length;
      }
      if (paramBoolean2)
      {
        i += sprites == null ? 0 : sprites.length;
      }
      if (paramBoolean3)
      {
        // The extra one counts the main layer; doubling allows for the merge and copy passes done
        // when direction is nonzero.
        i += (layers == null ? 0 : layers.length) + 1;
        if (this.level.layout != 0)
        {
          i += (layers == null ? 0 : layers.length) + 1;
        }
      }
      paramEventListener.onKeyDown(i);
    }
    // Collection is requested between passes so each layer's freed controller can be reclaimed
    // before the next one is built.
    System.gc();
    int k = 0;
    if (paramBoolean3)
    {
      if (this.level.layout == 0)
      {
        this.level.mainLayer.controller.handleUpdate((Listener)null);
        this.level.mainLayer.disposeController();
        k++;
        if (paramEventListener != null)
        {
          paramEventListener.onKeyUp(k);
        }
        
        int i1 = layers == null ? 0 : layers.length;
        for (int m = 0; m < i1; m++)
        {
          GameObject localObject2;
          (localObject2 = layers[m]).controller.handleUpdate((Listener)null);
          localObject2.disposeController();
          System.gc();
          if (paramEventListener != null)
          {
            k++; paramEventListener.onKeyUp(k);
          }
        }
      }
      else
      {
        // With a nonzero direction, the main layer is cast to TileGrid and becomes the merge
        // target; every sub-layer with a nonzero sceneKind is renumbered into it.
        this.level.currentLayer = ((TileGrid)this.level.mainLayer);
        ShortKeyMap keyMap = new ShortKeyMap(true, false);
        // Indices run on from the last total, so each merged layer's cell ids come after those of
        // earlier layers.
        short s1 = assignIndices(this.level.currentLayer, keyMap, (short)0, this.level.currentLayer);
        if (paramEventListener != null)
        {
          k++; paramEventListener.onKeyUp(k);
        }
        int i2 = 0;
        int i3 = layers == null ? 0 : layers.length;
        for (int n = 0; n < i3; n++) {
          if (layers[n].sceneKind != 0)
          {
            s1 = assignIndices(
              (TileGrid)layers[n], keyMap, s1, this.level.currentLayer);
            if (paramEventListener != null)
            {
              k++; paramEventListener.onKeyUp(k);
            }
            i2++;
          }
          else
          {
            GameObject localObject1;
            (localObject1 = layers[n]).controller.handleUpdate((Listener)null);
            localObject1.disposeController();
            System.gc();
            if (paramEventListener != null)
            {
              k++; paramEventListener.onKeyUp(k);
            }
          }
        }
        // paintCells runs only after every layer has counted its cells into keyMap; the map is
        // cleared afterwards since its counts are no longer needed.
        this.level.currentLayer.paintCellList(keyMap, paramByte1, paramByte2);
        keyMap.clear();
        this.level.currentLayer.disposeController();
        System.gc();
        Object[] objects = this.level.currentLayer.objectsById.objects;
        if ((this.level.currentLayer.objectsById.size > 0) && 
          (objects[0] != null))
        {
          this.level.currentLayer.refreshAllEntities();
          System.gc();
        }
        if (paramEventListener != null)
        {
          k++; paramEventListener.onKeyUp(k);
        }
        // i2 was counted in the first loop, so the layers array fits exactly the nonzero-sceneKind
        // layers found in this second loop.
        if (i2 > 0)
        {
          this.level.layers = new TileGrid[i2];
          int s2 = 0;
          int i4 = layers.length;
          for (int n = 0; n < i4; n++) {
            if (layers[n].sceneKind != 0)
            {
              TileGrid localObject3;
              (localObject3 = (TileGrid)layers[n]).detachObject(this.level.currentLayer.createObjectState());
              
              // Merged layers share the main layer's cell arrays rather than keeping their own.
              localObject3.cellSlots = this.level.currentLayer.cellSlots;
              localObject3.packedCoords = this.level.currentLayer.packedCoords;
              localObject3.cellCounts = this.level.currentLayer.cellCounts;
              localObject3.refreshCells(this.level.currentLayer.dirtyRegion);
              localObject3.spareBytes = this.level.currentLayer.spareBytes;
              System.gc();
              if (localObject3.objectsById.size > 0)
              {
                localObject3.refreshAllEntities();
                System.gc();
              }
              this.level.layers[s2] = localObject3;
              if (paramEventListener != null)
              {
                k++; paramEventListener.onKeyUp(k);
              }
              s2++;
            }
          }
        }
      }
    }
    System.gc();
    if ((paramBoolean2) && (sprites != null))
    {
      int n = sprites.length;
      short[] arrayOfShort = new short[n];
      SaveStore localSaveStore = SaveStore.getInstance();
      for (int q = 0; q < n; q++) {
        Sprite localObject4 = sprites[q];
        // Each sprite's stream is opened with caching before its controller is freed; the keys are
        // kept so hasRecord can drop those cache entries once all sprites are done.
        localSaveStore.openStream(localObject4.index, true);
        
        arrayOfShort[q] = localObject4.index;
        localObject4.controller.handleUpdate((Listener)null);
        localObject4.disposeController();
        System.gc();
        if (paramEventListener != null)
        {
          k++; paramEventListener.onKeyUp(k);
        }
      }
      for (int q = 0; q < n; q++)
      {
        localSaveStore.dropCached(arrayOfShort[q]);
      }
    }
    System.gc();
    if ((paramBoolean1) && 
      (tileMaps != null))
    {
      int length = tileMaps.length;
      for (int q = 0; q < length; q++) {
        TileMap2 localObject4;
        int nodeCount = (localObject4 = tileMaps[q]).rowCounts.length;
        // Every node of every map is traversed against the full map list before that map's
        // controller is freed.
        for (short s = 0; s < nodeCount; s++) {
          localObject4.traverse(tileMaps, length, s, true, true, false, null);
        }
        localObject4.disposeController();
        System.gc();
        if (paramEventListener != null)
        {
          k++; paramEventListener.onKeyUp(k);
        }
      }
    }
    System.gc();
    return true;
  }
  
  /**
   * Returns the running total plus the number of new indices this layer added. Values above the
   * layer's first cell type are shifted by the total. When the layers differ, each new index also
   * appends its two type bytes to the main layer's cellTypes.
   */
  private static short assignIndices(TileGrid sceneLayer, ShortKeyMap keyMap, short total, TileGrid sceneMainLayer)
  {
    int i = 0;
    short s2 = 0;
    byte b = sceneLayer.cellTypes[0][0];
    for (int j = 0; j < sceneLayer.terrain.length; j++) {
      for (int k = 0; k < sceneLayer.terrain[j].length; k++) {
        if (sceneLayer.terrain[j][k] != 0)
        {
          // Cells are compared as unsigned values, so a byte of -1 reads as 255.
          short m = (short)GameObject.toUnsigned(sceneLayer.terrain[j][k]);
          if (m > b)
          {
            short i1 = m;
            if ((m += total) > s2)
            {
              s2 = m;
              i++;
              if (sceneMainLayer.objectId != sceneLayer.objectId)
              {
                byte[][] arrayOfByte = new byte[sceneMainLayer.cellTypes.length + 1][2];
                System.arraycopy(sceneMainLayer.cellTypes, 0, arrayOfByte, 0, sceneMainLayer.cellTypes.length);
                arrayOfByte[sceneMainLayer.cellTypes.length][0] = sceneLayer.cellTypes[(i1 - b)][0];
                arrayOfByte[sceneMainLayer.cellTypes.length][1] = sceneLayer.cellTypes[(i1 - b)][1];
                
                sceneMainLayer.cellTypes = arrayOfByte;
              }
            }
            sceneLayer.terrain[j][k] = ((byte)m);
          }
          // count how many cells use each index
          short[] arrayOfShort;
          if ((arrayOfShort = keyMap.getValues(m)) != null && 
            (arrayOfShort.length > 0))
          {
            // A key keeps one count value, so the entry is removed and inserted again with the
            // count raised by one.
            short count = (short)(arrayOfShort[0] + 1);
            keyMap.removeKey(m);
            keyMap.lookupOrInsert(m, count);
          }
          else
          {
            keyMap.lookupOrInsert(m, (short)1);
          }
        }
      }
    }
    return (short)(i + total);
  }
}
