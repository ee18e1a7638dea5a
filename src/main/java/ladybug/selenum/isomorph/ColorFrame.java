/*
 * Ties one relation or function value to the colour arrays of its domain and range types, taken
 * from a shared Coloring, and reruns a ColorUpdater over those arrays on request. The useDomain
 * flag picks which side the frame is said to write (colorsType) and which it reads
 * (dependsOnColoring), and addDependent records frames to revisit after this one changes.
 * updateColoring reports whether the updater changed any colours.
 */
package ladybug.selenum.isomorph;

import ladybug.engine.FunctionValue;
import ladybug.engine.RelOrFuncValue;
import ladybug.engine.RelationValue;
import ladybug.parse.RelationType;
import ladybug.parse.ScalarType;

public class ColorFrame {

  /**
   * A ColorFrame is used to support the unified iterative coloring scheme.
   * It allows for multi-pass searches for changes to queries.
   *
   */

  private ColorFrame[] depends;
  private RelOrFuncValue _value;
  private FunctionValue _fvalue;
  private RelationValue _rvalue;
  private ColorUpdater _updater;
  private Coloring _baseColoring;
  private RelationType rtype;
  private int[] colors;
  private int[] rcolors;
  private boolean _useDomain;
  private boolean isFunctional;

  public ColorFrame(RelOrFuncValue value, boolean useDomain,
                    Coloring baseColoring, ColorUpdater updater) {
    _useDomain = useDomain;
    _baseColoring = baseColoring;
    depends = new ColorFrame[0];
    // The value's type must be a RelationType or this cast fails; isFunctional then decides which
    // of _fvalue and _rvalue is set, and only that one is used.
    rtype = (RelationType)value.getType();
    isFunctional = rtype.isFunction();
    _value = value;
    if (isFunctional)
      _fvalue = (FunctionValue)value;
    else
      _rvalue = (RelationValue)value;
    _updater = updater;
    // Fetched once here; the updater adds its increments into these same arrays in place, so later
    // calls see the refined colours.
    colors = baseColoring.getColors(rtype.domain());
    rcolors = baseColoring.getColors(rtype.range());
  } //ColorFrame(RelOrFuncValue, boolean, Coloring, ColorUpdater)

  public ColorFrame[] dependents() {
    return depends;
  } //dependents()

  public RelOrFuncValue getValue() {
    return _value;
  } //getValue()

  public boolean useDomain() {
    return _useDomain;
  } //useDomain()

  public Coloring baseColoring() {
    return _baseColoring;
  } //baseColoring()

  public ScalarType colorsType() {
    if (_useDomain)
      return rtype.domain();
    return rtype.range();
  } //colorsType()

  public ScalarType dependsOnColoring() {
    if (_useDomain)
      return rtype.range();
    return rtype.domain();
  } //dependsOnColoring()

  /**
   * Duplicates are matched by identity and ignored; new frames go to the front, so adding A then B
   * gives [B, A].
   */
  public void addDependent(ColorFrame dependent) {
    int i;
    for (i = 0; i < depends.length; i++)
      if (depends[i] == dependent)
        return;
    ColorFrame[] oldDepends = depends;
    depends = new ColorFrame[oldDepends.length + 1];
    depends[0] = dependent;
    for (i = 1; i < depends.length; i++)
      depends[i] = oldDepends[i - 1];
  } //addDependent(ColorFrame)

  /**
   * True only when the updater reports a positive count; ColorFrameWork uses that to decide
   * whether to queue this frame's dependents.
   */
  public boolean updateColoring() {
    if (isFunctional)
      return (_updater.update(_fvalue, colors, rcolors) > 0);
    return (_updater.update(_rvalue, colors, rcolors) > 0);
  } //updateColoring()
}
