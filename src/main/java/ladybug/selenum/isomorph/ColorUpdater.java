package ladybug.selenum.isomorph;

import ladybug.engine.FunctionValue;
import ladybug.engine.RelationValue;
import ladybug.engine.ScalarValue;
import ladybug.engine.SetValue;

/**
 * Base class for objects that refine a Coloring's color arrays in place and report the number of
 * splits back to that coloring.
 */
public abstract class ColorUpdater {

  /**
   * A ColorUpdater updates a Coloring efficiently, once new data
   * has been established.  Updaters derived for this class
   * generally pick the easiest data objects (e.g. -- atomic data)
   * to use.
   *
   */

  protected Coloring _base;
  protected SetValue _domain;
  /**
   * Left null by the two-argument constructor. Updaters that refine range colors need the
   * three-argument constructor.
   */
  protected SetValue _range;

  ColorUpdater(Coloring base, SetValue domain) {
    _base = base;
    _domain = domain;
  } //ColorUpdater(Coloring, SetValue)

  ColorUpdater(Coloring base, SetValue domain, SetValue range) {
    _base = base;
    _domain = domain;
    _range = range;
  } //ColorUpdater(Coloring, SetValue, SetValue)

  /**
   * Update a Coloring based on recent changes to data that is used in the value.
   * This method is assumed to be the most efficient way to update the specific
   * Coloring since the changes must have occurred to atomic data already, etc.
   *
   * Note: This method cannot be used to update more than a single color.  It is
   * assumed that single ScalarValue data can be updated in a single step.
   *
   * @param   value   An object used to determine a new coloring.
   * @param   colors  The colors vector to be updated.
   * @return  The new color of the value.  Only changes up to one color.
   */
  abstract int update(ScalarValue value, int[] colors);

  /**
   * Update a Coloring based on recent changes to data that is used in the value.
   * This method is assumed to be the most efficient way to update the specific
   * Coloring since the changes must have occurred to atomic data already, etc.
   *
   * @param   value   An object used to determine a new coloring.
   * @param   colors  The colors vector to be updated.
   * @return  The new number of colors when the method concludes.
   */
  abstract int update(SetValue value, int[] colors);

  /**
   * Update a Coloring based on recent changes to the Coloring that is used in the value.
   * This method is assumed to be the most efficient way to update the specific
   * Coloring since the changes must have occurred to atomic data already, etc.
   *
   * @param   value   An object used to determine a new coloring.
   * @param   colors  The colors vector to be updated.
   * @param   rcolors The colors vector of the range to be updated.
   * @return  The new number of colors when the method concludes.
   */
  abstract int update(FunctionValue value, int[] colors, int[] rcolors);

  /**
   * Update a Coloring based on recent changes to data that is used in the value.
   * This method is assumed to be the most efficient way to update the specific
   * Coloring since the changes must have occurred to atomic data already, etc.
   *
   * @param   value   An object used to determine a new coloring.
   * @param   colors  The colors vector to be updated.
   * @param   rcolors The colors vector of the range to be updated.
   * @return  The new number of colors when the method concludes.
   */
  abstract int update(RelationValue value, int[] colors, int[] rcolors);

  /**
   * Return the elements in a ScalarValue that affect the color
   * of another scalar value.
   *
   * @param   index   An index that is colored.
   * @param   effects A vector in which to return the elements affecting index.
   * @param   c       The Coloring whose updater is requesting information.
   */
  abstract void dependents(ScalarValue index, SetValue effects, Coloring c);

  /**
   * Return the positional elements in a MultiValue that affect the color
   * of another scalar value.
   *
   * @param   index   The position of an index that is colored.
   * @param   effects A vector in which to return the elements affecting index.
   * @param   c       The Coloring whose updater is requesting information.
   */
  abstract void dependents(int index, SetValue effects, Coloring c);

  /**
   * Return the elements in a ScalarValue that affect two distinct indices
   * into a multivalue.
   *
   * @param   index1    The first index.
   * @param   range     A vector in which to return the elements affecting indices.
   * @param   c         The Coloring whose updater is requesting information.
   * @return  An array of swaps that produce non-identity effects on index1.
   */
  abstract int[][] permutes(ScalarValue index1, SetValue range, Coloring c);

  /**
   * Return the elements in a ScalarValue that affect two distinct indices
   * into a multivalue.
   *
   * @param   index1    The position of the first index.
   * @param   range     A vector in which to return the elements affecting indices.
   * @param   c         The Coloring whose updater is requesting information.
   * @return  An array of swaps that produce non-identity effects on index1.  (It can be
   *          guaranteed that there is only one possible swap.)
   */
  abstract int[][] permutes(int index1, SetValue range, Coloring c);

  /**
   * Only the reference changes here. Subclasses that derive tables from the domain override this
   * method and rebuild those tables.
   */
  void resetDomain(SetValue domain) {
    _domain = domain;
  }

  /**
   * Only the reference changes here. Subclasses that derive tables from the range override this
   * method and rebuild those tables.
   */
  void resetRange(SetValue range) {
    _range = range;
  }

  /**
   * When this returns true, Coloring.dependents empties the effects set and Coloring.permutes
   * returns null, without calling the updater's own dependents or permutes.
   */
  abstract boolean independent();

}
