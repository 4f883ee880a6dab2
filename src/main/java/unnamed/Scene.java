/*
 * Holds a scene's objects in objectsById by id. Type 2 and type 4 objects are also indexed in maps
 * of their own, so each add and remove updates every map involved. While enabled is false, adds,
 * lookups and removals do nothing. New ids come from a counter that always moves past any id
 * inserted. removeAllMatching removes the dependents of a given object.
 */
package unnamed;

public abstract class Scene
extends GameObject {
    public boolean active;
    public boolean enabled = false;
    public int sceneCount;
    public int nextIndex = 0;
    public SceneBase level = null;
    public ShortKeyMap objectsById = null;
    public Sprite cursor;
    public byte sceneKind = 1;
    public ShortKeyMap typeTwoObjects = null;
    public ShortKeyMap typeFourObjects = null;
    private short nextObjectId = 0;
    public boolean paused;
    public boolean dirty;

    public Scene() {
        this.enabled = true;
        this.objectsById = new ShortKeyMap(false, true);
        this.typeTwoObjects = new ShortKeyMap(false, true);
        this.typeFourObjects = new ShortKeyMap(false, true);
        this.objectType = 5;
    }

    public ChainNode createController() {
        // A SectionReader is placed at the front of the chain that the base class builds.
        this.controller = new SectionReader(super.createController(), this);
        return this.controller;
    }

    public int addObject(GameObject gameObject, boolean assignNewId) {
        return this.insertObject(gameObject, assignNewId);
    }

    private int insertObject(GameObject gameObject, boolean assignNewId) {
        short id = -1;
        if (this.enabled && gameObject != null) {
            if (assignNewId) {
                // With assignNewId false the object keeps its own id and the counter moves past
                // it: inserting id 7 while the counter is 3 sets the counter to 8.
                gameObject.objectId = this.nextObjectId++;
            } else {
                short existingId;
                if ((existingId = gameObject.objectId) >= this.nextObjectId) {
                    this.nextObjectId = (short)(existingId + 1);
                }
            }
            id = gameObject.objectId;
            this.objectsById.putObject(id, gameObject);
            // Only types 2 and 4 get a second index; every other type lives only in objectsById.
            switch (gameObject.objectType) {
                case 2: {
                    this.typeTwoObjects.putObject(id, gameObject);
                    break;
                }
                case 4: {
                    this.typeFourObjects.putObject(id, gameObject);
                    break;
                }
            }
        }
        // The result is -1 when the scene is disabled or the object is null.
        return id;
    }

    public final GameObject getObjectById(short id) {
        GameObject gameObject = null;
        if (this.enabled) {
            gameObject = (GameObject)this.objectsById.getObject(id);
        }
        return gameObject;
    }

    public int removeObject(GameObject gameObject) {
        return this.removeById(gameObject.objectId);
    }

    public int removeById(short id) {
        int index = -1;
        if (this.enabled) {
            index = this.objectsById.removeKey(id);
            this.typeTwoObjects.removeKey(id);
            this.typeFourObjects.removeKey(id);
        }
        return index;
    }

    public final int removeAllMatching(GameObject gameObject) {
        GameObject candidate;
        int removed = 0;
        if (this.enabled) {
            int count = this.objectsById.size;
            Object[] objects = this.objectsById.objects;
            GameObject owner = null;
            candidate = null;
            for (int i = 0; i < count; ++i) {
                owner = null;
                switch ((candidate = (GameObject)objects[i]).objectType) {
                    case 2: {
                        // A type 2 object matches only when the given object is type 1 and equals
                        // its actorMap. A type 4 object matches only when the given object is type
                        // 3 and equals its owner.
                        if (gameObject.objectType != 1) break;
                        owner = ((ActorState)candidate).actorMap;
                        break;
                    }
                    case 4: {
                        if (gameObject.objectType != 3) break;
                        owner = ((Segment)candidate).owner;
                        break;
                    }
                    default: {
                        owner = null;
                    }
                }
                if (owner == null || !owner.equals(gameObject)) continue;
                this.removeObject(candidate);
                ++removed;
                // After a removal the loop steps back and shrinks count, so slot i is checked
                // again after the map's objects array changes.
                --i;
                --count;
            }
        }
        return removed;
    }

    public final int clearAll() {
        return this.clearInternal();
    }

    private int clearInternal() {
        int count = 0;
        if (this.enabled) {
            count = this.objectsById.clear();
            this.typeTwoObjects.clear();
            this.typeFourObjects.clear();
        }
        return count;
    }

    public void setObjectRegion(GameObject gameObject, short x, short y) {
        if (this.enabled) {
            gameObject.position[0] = x;
            gameObject.position[1] = y;
        }
    }

    public final void addAll(GameObject[] gameObjectArray) {
        if (this.enabled) {
            // The scene's contents are replaced: the old entries are cleared, and each new object
            // keeps its own id.
            this.clearInternal();
            if (gameObjectArray != null) {
                for (GameObject gameObject : gameObjectArray) {
                    this.insertObject(gameObject, false);
                }
            }
        }
    }

    public abstract void render(Object graphics);

    public void onReset() {
        this.clearAll();
        this.objectsById = null;
        this.typeTwoObjects = null;
        this.level = null;
    }
}
