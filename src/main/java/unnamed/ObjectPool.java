package unnamed;

/**
 * Takes back an actor or a segment that is reset, for the owner that handed it out.
 */
public interface ObjectPool {

    /**
     * Both methods take an object that its caller has already reset.
     */
    void unregister(ActorState actor);

    void release(Segment segment);
}
