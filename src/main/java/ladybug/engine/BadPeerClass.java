package ladybug.engine;

/**
 * Thrown by <code>Term.createPeer</code> and <code>Formula.createPeer</code>
 * when no peer class is registered for a term or formula class, or when
 * the registered peer class cannot be instantiated.
 */
public class BadPeerClass extends Exception {

  /**
   * @param cls the term or formula class whose peer could not be built
   * @param reason why it could not be built
   */
  public BadPeerClass(Class cls, String reason) {
    super(cls.getName() + ": " + reason);
  }

} // BadPeerClass
