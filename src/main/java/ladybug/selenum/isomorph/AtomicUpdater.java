package ladybug.selenum.isomorph;

import ladybug.engine.FunctionValue;
import ladybug.engine.RelationValue;
import ladybug.engine.ScalarValue;
import ladybug.engine.SetValue;

/**
 * Refines colors by comparing each position only with the one before it, so every colors array
 * must keep equal colors next to each other.
 */
public class AtomicUpdater extends ColorUpdater {

  /**
   * This class represents an updater associated with a Coloring object that colors
   * atomic objects (only).
   *
   */

  private int _numElems;
  /**
   * Indexed by atom value across the whole base type. Each entry holds the atom's position in the
   * domain, or -1 for an atom not in the domain.
   */
  private int[] _elems;
  /**
   * Maps a position to its atom value, in the domain's 1-based nthElement order.
   */
  private int[] _coloredElems;
  private int _numRElems;
  private int[] _Relems;
  private int[] _coloredRElems;

  AtomicUpdater(Coloring base, SetValue domain) {
    super(base, domain);
    initDomain();
  }

  AtomicUpdater(Coloring base, SetValue domain, SetValue range) {
    super(base, domain, range);
    initDomain();
    initRange();
  }

  /**
   * Atomic colors depend on no other elements, so Coloring answers dependents and permutes itself
   * without calling this updater.
   */
  boolean independent() { return true; }
  void resetDomain(SetValue domain) {
    // The position tables are derived from the domain and must be rebuilt whenever the domain
    // changes.
    super.resetDomain(domain);
    initDomain();
  }

  private void initDomain() {
    _numElems = _domain.card();
    _elems = new int[(int)_base.baseType().numValues(_base.scope())];
    _coloredElems = new int[_numElems];
    for (int i = 0; i< _elems.length; i++) _elems[i] = -1;
    for (int i = 0; i<_numElems; i++){
      _coloredElems[i] = _domain.nthElement(i+1);
      _elems[_domain.nthElement(i+1)] = i;
    }
  }
  void resetRange(SetValue range) {
    super.resetRange(range);
    initRange();
  }

  private void initRange(){
    _numRElems = _range.card();
    _Relems = new int[(int)_base.rangeType().numValues(_base.scope())];
    _coloredRElems = new int[_numRElems];
    for (int i = 0; i< _Relems.length; i++) _Relems[i] = -1;
    for (int i = 0; i<_numRElems; i++){
      _coloredRElems[i] = _range.nthElement(i+1);
      _Relems[_range.nthElement(i+1)] = i;
    }

  }
  /**
   * Update a Coloring based on recent changes to data that is used in the value.
   *
   * Note: This method requires that data be colored as well.  Since this Updater
   * colors everything, only a call to distinguish is needed.
   *
   * @param   value   An object used to determine a new coloring.
   * @param   colors  The colors vector to be updated.
   * @return  The number of colors updated.
   */
  int update(ScalarValue value, int[] colors) {
    return _base.distinguish(value);
  } //update(ScalarValue, int[])

  /**
   * Update a Coloring based on recent changes to data that is used in the value.
   *
   * Note: This method requires that data be colored as well.  Since this Updater
   * colors everything, only a call to distinguish is needed.
   *
   * @param   value   An object used to determine a new coloring.
   * @param   colors  The colors vector to be updated.
   * @return  The number of colors updated.
   */
  int update(SetValue value, int[] colors) {
    return _base.distinguish(value);
  } //update(SetValue, int[])

  /**
   * Update a Coloring based on recent changes to the Coloring that is used in the value.
   *
   * @param   value   An object used to determine a new coloring.
   * @param   colors  The colors vector to be updated.
   * @param   rcolors The colors vector of the range to be updated.
   * @return  The number of range colors updated.
   */
  public int update(FunctionValue value, int[] colors, int[] rcolors) {
    int incr = 0;
    int index;

    // Each split adds one to incr, which shifts this color and every later one. When colors[index]
    // + incr equals the already shifted previous color, both positions started in the same class.
    // Example: {0,0,1} with positions 0 and 1 split becomes {0,1,2}. Because the loop starts at 1,
    // a domain with zero or one element never splits.
    for (index = 1; index < _numElems; index++) {
      if (colors[index]+ incr == colors[index-1]) {
        if (value.isMapped(_coloredElems[index]) ||
            value.isMapped(_coloredElems[index - 1])) {

          // Two unmapped elements stay in the same class.
          if (value.isMapped(_coloredElems[index]) && value.isMapped(_coloredElems[index - 1])) {
            // Both mapped.  Color 'em different unless images same.
            if (value.mapsTo(_coloredElems[index]) !=
                value.mapsTo(_coloredElems[index - 1]))
              incr++;
          } else {
            //one or other is mapped.  Color 'em different.
            incr++;
          }
        }
      }
      colors[index] += incr;
    }
    // The domain count is reported before incr is reused for the range.
    _base.updateNumColors(incr);
    incr = 0;

    for (index = 1; index < _numRElems; index++){
      if (rcolors[index] + incr == rcolors[index-1]){

        // Two range elements split on the first row j below domainMax where exactly one of them is
        // mapped to.
        for (int j = 0; j < value.domainMax(); j++){
          // both.hasMapping will be okay full or pfunc if at least rows
          // are same size.  (they should be);
          if (value.hasMapping(j, _coloredRElems[index]) !=
              value.hasMapping(j, _coloredRElems[index-1])){
            incr++;
            break;
          }
        }
      }
      rcolors[index] += incr;
    }
    _base.updateNumRColors(incr);
    // Only the range count is returned, because the domain count has already gone to
    // updateNumColors.
    return incr;
  } //update(FunctionValue, int[], int[])

  /**
   * Update a Coloring based on recent changes to data that is used in the value.
   *
   * @param   value   An object used to determine a new coloring.
   * @param   colors  The colors vector to be updated.
   * @param   rcolors The colors vector of the range to be updated, or null.
   * @return  The number of colors updated.
   */
  int update(RelationValue value, int[] colors, int[] rcolors) {
    int incr = 0;
    int index;

    for (index = 1; index < _numElems; index++) {
      if (colors[index] + incr == colors[index - 1] &&
          value.mapping(_coloredElems[index]) !=
          value.mapping(_coloredElems[index - 1])) {
        incr++;
      }
      colors[index] += incr;
    }

    _base.updateNumColors(incr);
    int numChanges = incr;

    // With no range colors, only the domain is refined and the result is the domain count alone.
    if (rcolors == null) return numChanges;
    incr = 0;

    for (index = 1; index < _numRElems; index++) {
      if (rcolors[index] + incr == rcolors[index-1]) {
        for (int j = 0; j < value.domainMax(); j++){
       // both.hasMapping will be okay full or pfunc if at least rows
       // are same size.  (they should be);
         if (value.hasMapping(j, _coloredRElems[index]) !=
             value.hasMapping(j, _coloredRElems[index-1])){
           incr++;
           break;
         }
        }
      }
      rcolors[index] += incr;
    }
    _base.updateNumRColors(incr);
    numChanges += incr;

    // Unlike the function overload, this returns the sum of domain and range splits.
    return numChanges;
  } //update(RelationValue, int[], int[])

  /**
   * Return the elements in a ScalarValue that affect the color
   * of another scalar value.
   *
   * @param   index   An index that is colored.
   * @param   effects A vector in which to return the elements affecting index.
   * @param   c       The Coloring whose updater is requesting information.
   */
  void dependents(ScalarValue index, SetValue effects, Coloring c) {
    // Atomic colors have no dependents, so the result is always empty.
    effects.init();
  } //dependents(ScalarValue, SetValue, Coloring)

  /**
   * Return the elements in a ScalarValue that affect the color
   * of another scalar value.
   *
   * @param   index   The position of an index that is colored.
   * @param   effects A vector in which to return the elements affecting index.
   * @param   c       The Coloring whose updater is requesting information.
   */
  void dependents(int index, SetValue effects, Coloring c) {
    effects.init();
  } //dependents(int, SetValue, Coloring)

  /**
   * Return the elements in a ScalarValue that affect two distinct indices
   * into a multivalue.
   *
   * @param   index     The first index.
   * @param   range     A vector in which to return the elements affecting indices.
   * @param   c         The Coloring whose updater is requesting information.
   * @return  Always null; atomic colorings cannot be factored.
   */
  int[][] permutes(ScalarValue index, SetValue range, Coloring c) {
    // Null tells callers that no swap list exists.
    return null;
  } //permutes(ScalarValue, SetValue, Coloring)

  /**
   * Return the elements in a ScalarValue that affect two distinct indices
   * into a multivalue.
   *
   * @param   index     The position of the first index.
   * @param   range     A vector in which to return the elements affecting indices.
   * @param   c         The Coloring whose updater is requesting information.
   * @return  Always null; atomic colorings cannot be factored.
   */
  int[][] permutes(int index, SetValue range, Coloring c) {
    return null;
  } //permutes(int, SetValue, Coloring)
}
