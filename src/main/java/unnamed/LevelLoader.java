/*
 * Reads a level description from a stream into a SceneBase and then turns it into live objects and
 * prepared layers. loadSelf fills the level's fields in a fixed stream order, and handleEvent and
 * loadResources later read those same fields. handleEvent loads the recorded objects through the
 * SaveStore singleton, adds them to the level and forwards the event to every layer. loadResources
 * updates and frees layer, sprite and tile-map controllers. On a nonzero layout it first renumbers
 * tile indices into the main layer. It reports its work to a Listener as one onKeyDown total
 * followed by one onKeyUp per finished step.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A chain node tied to one level; each method below reads or writes fields of that level.
 */
public final class LevelLoader extends ChainNode
{
  public SceneBase level;
  
  public LevelLoader(ChainNode parentNode, SceneBase scene)
  {
    super(parentNode);
    this.level = scene;
  }
  
  /**
   * Reads the level in a fixed stream order: layout, colour, the two id arrays, sub-layers, an
   * optional main layer, the tile store, tile groups, then map ids.
   */
  public final void loadSelf(DataInputStream stream) throws IOException
  {
    // Zero or nonzero here later chooses which layer path loadResources takes.
    this.level.layout = stream.readByte();
    this.level.backgroundColor = stream.readInt();
    
    // Either entry may end up null, because readShortArray returns null for a zero length;
    // handleEvent checks both.
    this.level.recordIds = new short[2][];
    this.level.recordIds[0] = readShortArray(stream);
    this.level.recordIds[1] = readShortArray(stream);
    int subLayerCount;
    // A zero count stores null rather than an empty array, so later loops treat null as no
    // sub-layers.
    if ((subLayerCount = stream.readInt()) == 0)
    {
      this.level.subLayers = null;
    }
    else
    {
      this.level.subLayers = new Scene[subLayerCount];
      for (int k = 0; k < subLayerCount; k++)
      {
        // The type byte chooses the object through lookup; a null result leaves this slot null and
        // skips readState for it.
        Byte type = GameObject.readTypeByte(stream);
        this.level.subLayers[k] = ((Scene)GameObject.lookup(type));
        if (this.level.subLayers[k] != null)
        {
          // The back-reference to the level is assigned before the layer reads its state.
          this.level.subLayers[k].level = this.level;
          this.level.subLayers[k].readState(stream);
        }
      }
    }
    Scene layer;
    // A nonzero flag byte means a type byte and layer state follow; zero means the stream goes
    // straight to the tile store.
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
    // Tile groups are jagged three-level arrays, each level prefixed by a short count; a count of
    // zero or less leaves that entry null and reads nothing more for it. For example, rowCount 2,
    // then columnCount 1 with valueCount 3, then columnCount 0 reads three shorts and leaves row 1
    // null.
    if ((groupCount = stream.readShort()) > 0)
    {
      for (int g = 0; g < groupCount; g++)
      {
        short key = stream.readShort();
        short rowCount;
        if ((rowCount = stream.readShort()) > 0)
        {
          short[][][] group = new short[rowCount][][];
          // The group is stored under its key before its rows are read, and the loops below fill
          // that same array.
          this.level.tileStore.putObject(key, group);
          for (int row = 0; row < rowCount; row++)
          {
            short columnCount;
            if ((columnCount = stream.readShort()) > 0)
            {
              group[row] = new short[columnCount][];
              for (int column = 0; column < columnCount; column++)
              {
                short valueCount;
                if ((valueCount = stream.readShort()) > 0)
                {
                  group[row][column] = new short[valueCount];
                  for (int m = 0; m < valueCount; m++)
                  {
                    group[row][column][m] = stream.readShort();
                  }
                }
              }
            }
          }
        }
      }
    }
    byte mapIdCount;
    
    // The count is one signed byte, so this section can hold at most 127 ids; zero stores null.
    if ((mapIdCount = stream.readByte()) == 0)
    {
      this.level.mapIds = null;
    }
    else
    {
      this.level.mapIds = new short[mapIdCount];
      for (int j = 0; j < mapIdCount; j++)
      {
        this.level.mapIds[j] = stream.readShort();
      }
    }
  }
  
  /**
   * Reads an int length followed by that many shorts; a length of zero yields null instead of an
   * empty array.
   */
  private static short[] readShortArray(DataInputStream stream)
    throws IOException
  {
    int length;
    short[] array;
    if ((length = stream.readInt()) == 0)
    {
      array = null;
    }
    else
    {
      array = new short[length];
      for (int j = 0; j < length; j++)
      {
        array[j] = stream.readShort();
      }
    }
    return array;
  }
  
  /**
   * Ids in recordIds[1] load as AnimatedSprite objects and ids in recordIds[0] as Sprite objects; each
   * loaded object is added to the level.
   */
  public final boolean handleEvent(Listener listener)
  {
    boolean handled;
    // Objects are added only when the parent chain handles the event; its result is returned
    // unchanged.
    if (handled = super.handleEvent(listener))
    {
      int idCount = this.level.recordIds == null ? 0 : 
        (this.level.recordIds[1] == null ? 0 : this.level.recordIds[1].length);
      for (int j = 0; j < idCount; j++)
      {
        GameObject object;
        // Records are loaded without caching, and a null result (missing record or read failure)
        // is skipped rather than added.
        if ((object = (AnimatedSprite)SaveStore.getInstance().loadRecord(this.level.recordIds[1][j], false)) != null)
        {
          object.controller.handleEvent(listener);
          this.level.addObject(object);
        }
      }
      idCount = this.level.recordIds == null ? 0 : 
        (this.level.recordIds[0] == null ? 0 : this.level.recordIds[0].length);
      for (int j = 0; j < idCount; j++)
      {
        GameObject object;
        if ((object = (Sprite)SaveStore.getInstance().loadRecord(this.level.recordIds[0][j], false)) != null)
        {
          object.controller.handleEvent(listener);
          this.level.addObject(object);
        }
      }
      // Clearing recordIds after both passes means a second event adds nothing again.
      this.level.recordIds = null;
      // After the objects are added, the event is passed to each sub-layer and then to the main
      // layer.
      idCount = this.level.subLayers == null ? 0 : this.level.subLayers.length;
      
      for (int j = 0; j < idCount; j++)
      {
        this.level.subLayers[j].controller.handleEvent(listener);
      }
      this.level.mainLayer.controller.handleEvent(listener);
    }
    return handled;
  }
  
  public final boolean handleUpdate(Listener listener)
  {
    boolean handled;
    if (handled = super.handleUpdate(listener))
    {
      // Updating runs the full preparation with maps, sprites and layers all selected, tile mode 2
      // and threshold 0.
      handled = loadResources(listener, true, true, true, (byte)2, (byte)0);
    }
    return handled;
  }
  
  /**
   * The three flags select tile maps, sprites and layers. The step total sent to onKeyDown must
   * match the onKeyUp calls that follow. With 3 maps, 2 sprites, 4 sub-layers and a nonzero
   * layout, the total is 3 + 2 + (4 + 1) * 2 = 15.
   */
  public final boolean loadResources(Listener progress, boolean withMaps, boolean withSprites, boolean withLayers, byte tileMode, byte tileThreshold)
  {
    AnimatedSprite[] tileMaps = null;
    Sprite[] sprites = null;
    Scene[] layers = null;
    if (withMaps)
    {
      // Tile maps are the level's objects of type 1, and sprites those of type 3.
      tileMaps = (AnimatedSprite[])this.level.findByType((short)1);
    }
    if (withSprites)
    {
      sprites = (Sprite[])this.level.findByType((short)3);
    }
    if (withLayers)
    {
      layers = this.level.subLayers;
    }
    if (progress != null)
    {
      int stepCount = 0;
      if (withMaps)
      {
        stepCount += tileMaps == null ? 0 : tileMaps.length;
      }
      if (withSprites)
      {
        stepCount += sprites == null ? 0 : sprites.length;
      }
      if (withLayers)
      {
        // The extra one counts the main layer; doubling allows for the merge and copy passes done
        // when layout is nonzero.
        stepCount += (layers == null ? 0 : layers.length) + 1;
        if (this.level.layout != 0)
        {
          stepCount += (layers == null ? 0 : layers.length) + 1;
        }
      }
      // The total is sent once before any work starts, so each onKeyUp value can be compared
      // against it.
      progress.onKeyDown(stepCount);
    }
    System.gc();
    int step = 0;
    if (withLayers)
    {
      // With layout zero, nothing is merged: the main layer and then each sub-layer are updated
      // and freed in turn, one step each.
      if (this.level.layout == 0)
      {
        this.level.mainLayer.controller.handleUpdate(null);
        this.level.mainLayer.disposeController();
        step++;
        if (progress != null)
        {
          progress.onKeyUp(step);
        }
        
        int layerCount = layers == null ? 0 : layers.length;
        for (int m = 0; m < layerCount; m++)
        {
          GameObject layer;
          (layer = layers[m]).controller.handleUpdate(null);
          layer.disposeController();
          System.gc();
          if (progress != null)
          {
            step++; progress.onKeyUp(step);
          }
        }
      }
      else
      {
        // With a nonzero layout, the main layer is cast to TileGrid and becomes the merge
        // target; every sub-layer with a nonzero sceneKind is renumbered into it.
        this.level.currentLayer = ((TileGrid)this.level.mainLayer);
        // The map keeps, for each tile index, a one-element array holding how many cells use it.
        ShortKeyMap keyMap = new ShortKeyMap(true, false);
        // The main layer is numbered first, with an offset of 0, so its own indices stay
        // unchanged. The returned total becomes the offset for the next merged layer.
        short indexTotal = assignIndices(this.level.currentLayer, keyMap, (short)0, this.level.currentLayer);
        if (progress != null)
        {
          step++; progress.onKeyUp(step);
        }
        int mergedCount = 0;
        int layerCount = layers == null ? 0 : layers.length;
        for (int n = 0; n < layerCount; n++) {
          if (layers[n].sceneKind != 0)
          {
            indexTotal = assignIndices(
              (TileGrid)layers[n], keyMap, indexTotal, this.level.currentLayer);
            if (progress != null)
            {
              step++; progress.onKeyUp(step);
            }
            mergedCount++;
          }
          else
          {
            // Layers with sceneKind zero are not merged; they are updated and freed as in the
            // layout-zero path.
            GameObject layer;
            (layer = layers[n]).controller.handleUpdate(null);
            layer.disposeController();
            System.gc();
            if (progress != null)
            {
              step++; progress.onKeyUp(step);
            }
          }
        }
        // updateTiles runs only after every layer has counted its cells into keyMap; the map is
        // cleared afterwards since its counts are no longer needed.
        this.level.currentLayer.updateTiles(keyMap, tileMode, tileThreshold);
        keyMap.clear();
        this.level.currentLayer.disposeController();
        System.gc();
        // Entities are refreshed only when the id table has entries and its first slot is set.
        Object[] objects = this.level.currentLayer.objectsById.objects;
        if ((this.level.currentLayer.objectsById.size > 0) && 
          (objects[0] != null))
        {
          this.level.currentLayer.refreshAllEntities();
          System.gc();
        }
        if (progress != null)
        {
          step++; progress.onKeyUp(step);
        }
        // mergedCount was counted in the first loop, so the layers array fits exactly the
        // nonzero-sceneKind layers found in this second loop.
        if (mergedCount > 0)
        {
          this.level.layers = new TileGrid[mergedCount];
          int slot = 0;
          // layers cannot be null here, because mergedCount above zero means the earlier loop
          // found entries in it.
          int layerTotal = layers.length;
          for (int n = 0; n < layerTotal; n++) {
            if (layers[n].sceneKind != 0)
            {
              TileGrid mergedLayer;
              (mergedLayer = (TileGrid)layers[n]).detachObject(this.level.currentLayer.createObjectState());
              
              mergedLayer.cellSlots = this.level.currentLayer.cellSlots;
              mergedLayer.packedCoords = this.level.currentLayer.packedCoords;
              mergedLayer.slopeTable = this.level.currentLayer.slopeTable;
              mergedLayer.refreshCells(this.level.currentLayer.dirtyRegion);
              mergedLayer.tilePairs = this.level.currentLayer.tilePairs;
              System.gc();
              if (mergedLayer.objectsById.size > 0)
              {
                mergedLayer.refreshAllEntities();
                System.gc();
              }
              this.level.layers[slot] = mergedLayer;
              if (progress != null)
              {
                step++; progress.onKeyUp(step);
              }
              slot++;
            }
          }
        }
      }
    }
    System.gc();
    if ((withSprites) && (sprites != null))
    {
      int n = sprites.length;
      short[] spriteKeys = new short[n];
      SaveStore store = SaveStore.getInstance();
      for (int q = 0; q < n; q++) {
        Sprite object = sprites[q];
        // Each sprite's stream is opened with caching before its controller is freed; the keys are
        // kept so dropCached can drop those cache entries once all sprites are done.
        store.openStream(object.index, true);
        
        spriteKeys[q] = object.index;
        object.controller.handleUpdate(null);
        object.disposeController();
        System.gc();
        if (progress != null)
        {
          step++; progress.onKeyUp(step);
        }
      }
      for (int q = 0; q < n; q++)
      {
        store.dropCached(spriteKeys[q]);
      }
    }
    System.gc();
    if ((withMaps) && 
      (tileMaps != null))
    {
      int length = tileMaps.length;
      for (int q = 0; q < length; q++) {
        AnimatedSprite object;
        // Each tile map loads one group per entry in its frameCounts, and the whole tileMaps array
        // is passed each time.
        int nodeCount = (object = tileMaps[q]).frameCounts.length;
        for (short s = 0; s < nodeCount; s++) {
          object.loadGroup(tileMaps, length, s, true, true, false, null);
        }
        object.disposeController();
        System.gc();
        if (progress != null)
        {
          step++; progress.onKeyUp(step);
        }
      }
    }
    System.gc();
    // The result is always true; failures inside the loaders are not reported here.
    return true;
  }
  
  /**
   * Walks every terrain cell of a layer. Nonzero cells above the layer's first cell type are
   * shifted by total and written back. Each shifted value that beats the running highest counts as
   * added, and for a layer other than the main one its type pair is appended to the main layer's
   * cellTypes. Example: total 5, firstType 2, and a cell of 4 gives 9. That beats 0, so added
   * becomes 1 and cellTypes[2] is appended. A later cell of 3 gives 8, so nothing is appended. The
   * method returns total plus added.
   */
  private static short assignIndices(TileGrid sceneLayer, ShortKeyMap keyMap, short total, TileGrid sceneMainLayer)
  {
    int added = 0;
    short highest = 0;
    byte firstType = sceneLayer.cellTypes[0][0];
    for (int j = 0; j < sceneLayer.terrain.length; j++) {
      for (int k = 0; k < sceneLayer.terrain[j].length; k++) {
        if (sceneLayer.terrain[j][k] != 0)
        {
          short value = (short)GameObject.toUnsigned(sceneLayer.terrain[j][k]);
          if (value > firstType)
          {
            short unshifted = value;
            if ((value += total) > highest)
            {
              highest = value;
              added++;
              if (sceneMainLayer.objectId != sceneLayer.objectId)
              {
                byte[][] types = new byte[sceneMainLayer.cellTypes.length + 1][2];
                System.arraycopy(sceneMainLayer.cellTypes, 0, types, 0, sceneMainLayer.cellTypes.length);
                types[sceneMainLayer.cellTypes.length][0] = sceneLayer.cellTypes[(unshifted - firstType)][0];
                types[sceneMainLayer.cellTypes.length][1] = sceneLayer.cellTypes[(unshifted - firstType)][1];
                
                sceneMainLayer.cellTypes = types;
              }
            }
            sceneLayer.terrain[j][k] = ((byte)value);
          }
          // count how many cells use each index
          short[] counts;
          if ((counts = keyMap.getValues(value)) != null && 
            (counts.length > 0))
          {
            // The existing count is replaced by removing the key and inserting the count plus one.
            short count = (short)(counts[0] + 1);
            keyMap.removeKey(value);
            keyMap.lookupOrInsert(value, count);
          }
          else
          {
            keyMap.lookupOrInsert(value, (short)1);
          }
        }
      }
    }
    return (short)(added + total);
  }
}
