package ladybug.engine;

/**
 * An evaluation that has no result for the current values, for example a
 * partial function applied outside its domain or the head of a non-chain.
 */
public class ValueError extends Exception {

  public ValueError(String message) {
    super(message);
  }

} // ValueError
