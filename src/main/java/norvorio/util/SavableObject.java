package norvorio.util;

/**
 * An object that can save itself and tell whether its in memory representation needs saving.
 * Note that if a class cannot handle save it should not implement this interface.
 */
public interface SavableObject {
  boolean save();
  /**
   * Callers can check this first and skip an unneeded save().
   */
  boolean needsSave();
}
