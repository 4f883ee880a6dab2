/*
 * Reads a scene section from a binary stream into a Scene. On each event, once the parent chain
 * reports ready and the scene is enabled, it links actor maps and segment owners by looking up
 * their ids in the level's object store. loadSelf has to run first so the scene's fields and
 * object lists are filled. Readiness stays false while any lookup misses, so later events retry
 * only the records still unlinked.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Deserializes a scene section and, once the parent chain reports ready, links actor and segment
 * records to objects in the level's object store.
 */
public final class SectionReader extends ChainNode {

  public Scene scene;

  public SectionReader(ChainNode parent, Scene section) {
    super(parent);
    this.scene = section;
  }

  @Override
  public final void loadSelf(DataInputStream dis) throws IOException {
    dis.readBoolean(); // unused flag
    boolean enabled = dis.readBoolean();
    {
      // Coordinates arrive as ints but are cast to short, so 70000 is stored as 4464.
      this.scene.position[0] = (short) dis.readInt();
      this.scene.position[1] = (short) dis.readInt();
      dis.readInt(); // unused value
      this.scene.nextIndex = dis.readInt();
      this.scene.sceneKind = dis.readByte();
      this.scene.enabled = enabled;
      if (this.scene.enabled) {

        // load and set
        GameObject[] objects = readItems(dis);
        // readItems returns null for a zero count, so an empty section still adds a one-element
        // array holding null.
        this.scene.addAll(objects == null ? new GameObject[1] : objects);

        // optional trailing object, read and discarded
        boolean hasTrailing = dis.readByte() != 0;
        if (hasTrailing) {
          GameObject.load(dis);
        }
      }
    }
  }

  /**
   * Reads a count, then that many objects in stream order. A negative count throws, and zero
   * yields null rather than an empty array.
   */
  private static GameObject[] readItems(DataInputStream dis) throws IOException {
    GameObject[] objects = null;

    int count = dis.readInt();
    if (count < 0) {
      throw new IOException("Invalid item count: " + count);
    }

    // load items and create array
    if (count != 0) {
      List<GameObject> loaded = new ArrayList<GameObject>();
      for (int i = 0; i < count; i++) {
        loaded.add(GameObject.load(dis));
      }
      objects = loaded.toArray(new GameObject[loaded.size()]);
    }
    return objects;
  }

  @Override
  public final boolean handleEvent(Listener event) {
    // The parent's answer is the starting readiness, and the lookups below can only turn it to
    // false.
    boolean isSectionReady = super.handleEvent(event);
    if (isSectionReady && this.scene.enabled) {

      // ########################################################
      // ################ RESOLVE ACTOR MAPS ####################
      // ########################################################

      final ShortKeyMap objectStore = this.scene.level.objectStore;

      // size
      int count = this.scene.typeTwoObjects == null ? 0 : this.scene.typeTwoObjects.size;

      // resolve relations
      Object[] objects = count == 0 ? null : this.scene.typeTwoObjects.objects;
      for (int i = 0; i < count; i++) {
        ActorState actor = (ActorState) objects[i];
        // Actors already linked on an earlier event are skipped, so each event looks up only the
        // missing ones.
        if (actor.actorMap == null) {
          AnimatedSprite map = (AnimatedSprite) objectStore.getObject(actor.actorId);
          if (map != null) {
            actor.actorMap = map;
          } else {
            // The loop keeps going after a miss, so every actor that can be resolved is linked in
            // the same pass.
            isSectionReady = false;
          }
        }
      }

      // ########################################################
      // ################ RESOLVE SEGMENT OWNERS ################
      // ########################################################

      // size
      count = this.scene.typeFourObjects == null ? 0 : this.scene.typeFourObjects.size;

      // resolve relations
      objects = count == 0 ? null : this.scene.typeFourObjects.objects;
      for (int idx = 0; idx < count; ++idx) {
        Segment segment = (Segment) objects[idx];
        if (segment.owner == null) {
          // The segment's ownerId is used as the lookup key into the object store.
          Sprite sprite = (Sprite) objectStore.getObject(segment.ownerId);
          if (sprite != null) {
            segment.owner = sprite;
          } else {
            // A missing owner leaves the segment null so the next event tries it again.
            isSectionReady = false;
          }
        }
      }

    }
    // A disabled scene returns the parent's result unchanged.
    return isSectionReady;
  }

}
