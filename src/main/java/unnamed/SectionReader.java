package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Deserializes a scene section and, once the parent chain reports ready, links actor and segment
 * records to objects in the current layer's ground cells.
 */
public final class SectionReader extends ChainNode {

  public Scene state;

  public SectionReader(ChainNode parent, Scene scene2D) {
    super(parent);
    this.state = scene2D;
  }

  @Override
  public final void loadSelf(DataInputStream dis) throws IOException {
    dis.readBoolean(); // unused flag
    boolean enabled = dis.readBoolean();
    {
      // Positions are read as full ints but stored narrowed to short, so values outside the short
      // range wrap.
      this.state.position[0] = (short) dis.readInt();
      this.state.position[1] = (short) dis.readInt();
      dis.readInt(); // unused value
      this.state.nextIndex = dis.readInt();
      this.state.sceneKind = dis.readByte();
      this.state.enabled = enabled;
      // When the section is disabled, nothing after the scene kind byte is read from the stream.
      if (this.state.enabled) {

        // load and set
        GameObject[] objects = readItems(dis);
        // An empty item list still adds a one-element array holding a single null entry.
        this.state.addAll(objects == null ? new GameObject[1] : objects);

        // optional trailing object, read and discarded
        boolean hasTrailing = dis.readByte() != 0;
        // The trailing object must be consumed even though it is discarded, so the stream stays
        // aligned for whatever is read next.
        if (hasTrailing) {
          GameObject.load((InputStream) dis);
        }
      }
    }
  }

  private static GameObject[] readItems(DataInputStream dis) throws IOException {
    GameObject[] objects = null;

    int count = dis.readInt();
    // A negative count is rejected before allocation; zero yields null rather than an empty array.
    if (count < 0) {
      throw new IOException("Invalid item count: " + count);
    }

    // load items and create array
    if (count != 0) {
      List<GameObject> loaded = new ArrayList<GameObject>();
      for (int i = 0; i < count; i++) {
        loaded.add(GameObject.load((InputStream) dis));
      }
      objects = loaded.toArray(new GameObject[loaded.size()]);
    }
    return objects;
  }

  @Override
  public final boolean handleEvent(Listener event) {
    // Resolution runs only when the parent chain is ready and the section is enabled.
    boolean isSectionReady = super.handleEvent(event);
    if (isSectionReady && this.state.enabled) {

      // ########################################################
      // ################ RESOLVE ACTOR MAPS ####################
      // ########################################################

      final ShortKeyMap groundCells = this.state.level.objectStore;

      // size
      int count = this.state.typeTwoObjects == null ? 0 : this.state.typeTwoObjects.size;

      // resolve relations
      Object[] objects = count == 0 ? null : this.state.typeTwoObjects.objects;
      for (int i = 0; i < count; i++) {
        ActorState data = (ActorState) objects[i];
        if (data.actorMap == null) {
          TileMap2 zone = (TileMap2) groundCells.getObject(data.actorId);
          if (zone != null) {
            data.actorMap = zone;
          } else {
            // An unresolved record leaves its field null and makes this call return false, so a
            // later call retries it.
            isSectionReady = false;
          }
        }
      }

      // ########################################################
      // ################ RESOLVE SEGMENT OWNERS ################
      // ########################################################

      // size
      count = this.state.typeFourObjects == null ? 0 : this.state.typeFourObjects.size;

      // resolve relations
      objects = count == 0 ? null : this.state.typeFourObjects.objects;
      for (int idx = 0; idx < count; ++idx) {
        Segment item = (Segment) objects[idx];
        if (item.owner == null) {
          // The segment's width field is used as the lookup key into the ground cells.
          Sprite sprite = (Sprite) groundCells.getObject(item.ownerId);
          if (sprite != null) {
            item.owner = sprite;
          } else {
            isSectionReady = false;
          }
        }
      }

    }
    return isSectionReady;
  }

}
