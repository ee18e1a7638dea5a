package ladybug.selenum.isomorph;

import java.util.Vector;

import ladybug.engine.FunctionValue;
import ladybug.engine.RelationValue;
import ladybug.engine.ScalarValue;
import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.parse.DelegateType;
import ladybug.parse.GivenType;
import ladybug.parse.RelationType;
import ladybug.parse.ScalarType;
import ladybug.parse.SetType;
import ladybug.parse.Type;

/**
 * One link in a chain of colorings. Each link covers one element type, or a domain and range pair.
 * Types a link does not cover are answered by walking back through getPrevColoring.
 */
public abstract class Coloring {

  /**
   * A Coloring determines how colors are distributed for all objects associated
   * with a particular SynchronizedVector engine.  For many applications, only atomic
   * objects need be distinguished by colors.
   */

  /**
   * Create a coloring.  The value used to create this coloring is used as the basis
   * for the type of colors and the domain of scope values is indicated.
   * The previous Coloring is used, if it exists, to build on existing Colorings.
   * All computation involved is delegated to the Coloring's ColorPolicy.
   *
   * @param   domain        A SetValue that is the domain of the colors.
   * @param   scope         The current SynchronizedVector's scope.
   * @param   prevColoring  The previous Coloring.
   * @param   policy        The ColorPolicy establishing a model for coloring.
   */
  protected Coloring(SetValue domain, Scope scope, Coloring prevColoring, ColorPolicy policy) {
    // _baseType and _prevColor must be set before checkRelatedDomain runs, because it reads both.
    _domain = domain;
    _baseType = domain.elemType();
    _scope = scope;
    _prevColor = prevColoring;
    _policy = policy;
    _range = null; _shared = null;
    checkRelatedDomain();
    // A single-set coloring has no range, so it has no related range coloring either.
    _prevRelatedRange = null;
  } //Coloring(SetValue, Scope, Coloring)


  /**
   * The full universe of the type under the given scope becomes the domain.
   */
  protected Coloring(ScalarType type, Scope scope, Coloring prevColoring, ColorPolicy policy) {
    this(type.universe(scope), scope, prevColoring, policy);
  } //Coloring(ScalarType, Scope, Coloring)

  protected Coloring(SetType stype, Scope scope, Coloring prevColoring, ColorPolicy policy) {
    this(stype.elemType().universe(scope), scope, prevColoring, policy);
  } //Coloring(SetType, Scope, Coloring)

  /**
   * Delegates to the two-set constructor with both universes.
   */
  protected Coloring(RelationType rtype, Scope scope, Coloring prevColoring, ColorPolicy policy) {
    this(rtype.domain().universe(scope),
         rtype.range().universe(scope), scope, prevColoring, policy);
   } //Coloring(RelationType, Scope, Coloring)

  /**
   * Create a coloring.  The value used to create this coloring is used as the basis
   * for the type of colors and the domain of scope values is indicated.
   * The previous Coloring is used, if it exists, to build on existing Colorings.
   * All computation involved is delegated to the Coloring's ColorPolicy.
   *
   * @param   domain        A SetValue that is the domain of the colors.
   * @param   range         A SetValue that is the range of the colors (if function or relation).
   * @param   scope         The current SynchronizedVector's scope.
   * @param   prevColoring  The previous Coloring.
   * @param   policy        The ColorPolicy establishing a model for coloring.
   */
  protected Coloring(SetValue domain, SetValue range, Scope scope,
                     Coloring prevColoring, ColorPolicy policy) {
    _domain = domain;
    _baseType = _domain.elemType();
    _scope = scope;
    _prevColor = prevColoring;
    _policy = policy;
    _range = range;
    // The range must be non-null in this constructor.
    _rangeType = _range.elemType();
    // A shared set exists only when range and domain hold the same element type. Later resets
    // refill it but never create or drop it.
    if (sameType(_rangeType, _baseType)) {
      _shared = new SetValue(new SetType(_baseType), scope());
      _range.union(_domain, _shared);
    }
    else
      _shared = null;
    checkRelatedDomain();
    checkRelatedRange();
  } //Coloring(SetValue, SetValue, Scope, Coloring)

  /**
   * Extend this coloring for a domain, given existing coloring.
   *
   * @param   domain        A SetValue that is the domain of the colors.
   * @return  A new Coloring.
   */
  public Coloring extend(SetValue domain) {
    return _policy.extend(this, domain);
  } //extend(SetValue)

  /**
   * Extend this coloring for a domain, given existing coloring.
   *
   * @param   domain        A SetValue that is the domain of the colors.
   * @param   range         A SetValue that is the range of the tensor elements.
   * @return  A new Coloring.
   */
  public Coloring extend(SetValue domain, SetValue range) {
    return _policy.extend(this, domain, range);
  } //extend(SetValue, SetValue)


  public ScalarType baseType() {
    return _baseType;
  } //baseType()

  public SetValue domain() {
    return _domain;
  } //domain()

  public SetValue range() {
    return _range;
  } //range()

  public ScalarType rangeType() {
    return _rangeType;
  } //rangeType()

  public SetValue shared() {
    return _shared;
  } //shared()

  public Scope scope() {
    return _scope;
  } //scope()

  public ColorUpdater updater() {
    return _updater;
  } //updater()

  // Called by updaters after colors change; no-op by default.
  void updateNumColors(int addl) {
    return;
  }
  void updateNumRColors(int addl) {
    return;
  }

  abstract int[] getColors(ScalarType aType);

  abstract boolean colors(ScalarType aType);

  /**
   * True if elements of type t are colored as elements of the type base. All integer ranges are
   * equivalent types, but each numbers its elements from its own minimum, so only ranges with the
   * same elements share colors.
   */
  boolean sameType(Type t, ScalarType base) {
    return t.equiv(base) && (!t.isIntType() || (((ScalarType) t).minValue(_scope) ==
      base.minValue(_scope) && t.numValues(_scope) == base.numValues(_scope)));
  }

  /**
   * The "zero" colors of the members of domain, for a type that no earlier coloring colors.
   * Formulas can name each element of an integer type and each named element of a given type,
   * so each of those gets a color of its own; the unnamed elements of a given type are alike and
   * share one. Equal colors stay adjacent and in order. Slots past the members repeat the last
   * color.
   *
   * @return  The number of colors.
   */
  protected static int zeroColoring(SetValue domain, int[] colors) {
    ScalarType t = domain.elemType();
    int color = 0;
    int j = 0;
    boolean prevNamed = false;
    for (int i = 0; i <= domain.maxElem(); i++) {
      if (domain.hasElement(i)) {
        boolean named = t.isIntType() ||
          (t instanceof GivenType && ((GivenType) t).isElementNamed(i)) ||
          (t instanceof DelegateType && ((DelegateType) t).isElementNamed(i));
        if (j > 0 && (named || prevNamed)) color++;
        colors[j++] = color;
        prevNamed = named;
      }
    }
    while (j < colors.length) colors[j++] = color;
    return color + 1;
  }




  /**
   * Return a Coloring (if one exists) that differentiates
   * elements of a specified type.
   *
   * @param   domain   The type of elements that need to be differentiated.
   * @return  A specified Coloring.
   */
  public Coloring findRelatedColoring(SetValue domain) {
    // Walks from this coloring itself back to the oldest link. The types tested are always this
    // coloring's base and range types. Returns null when no link colors either one.
    for (Coloring c = this; c != null; c = c._prevColor) {
      if (c.colors(baseType()))
        return c;
      if (_range != null && c.colors(rangeType())) {
        return c;
      }
    }

    return null;
  }


  /**
   * Searches only earlier links, never this one. level counts the links skipped before a match, so
   * with an increment of 3 a match two links back gives an offset of 3. With no match, the related
   * domain stays null and the offset stays 0.
   */
  private void checkRelatedDomain() {
    _prevRelatedDomain = null;
    _prevRelatedIncrement = 0;
    int level = 0;
    for (Coloring c = _prevColor; c != null; c = c._prevColor) {
      if (c.colors(baseType())){
        _prevRelatedDomain = c;
        _prevRelatedIncrement = level * _coloringIncrement;
        return;
      }
      level++;
    }
  }

  private void checkRelatedRange() {
    _prevRelatedRange = null;
    _prevRelatedIncrement = 0;
    int level = 0;
    for (Coloring c = _prevColor; c != null; c = c._prevColor) {
      if (c.colors(rangeType())){
        _prevRelatedRange = c;
        _prevRelatedIncrement = level * _coloringIncrement;
        return;
      }
      level++;
    }
  }

  /**
   * Methods to return a string representing the state of the Coloring and
   * prior Colorings.  (This does perform an iterative process using getPrevColoring().)
   *
   * @return  A string representing the state of the affected Colorings.
   */
  public abstract String dumpAllColors();

  /**
   * Method to return a string representing the current colors of the Coloring.
   * (This does not perform an iterative process using getPrevColoring().)
   *
   * @return  A string representing the state of this Coloring.
   */
  public abstract String dumpColors();

  /**
   * Method to return a string representing other "related" colors of the Coloring.
   * (Sub-classes that support this need to override this function.)
   *
   * @return  A string representing other colors related to this Coloring.
   */
  protected String dumpAddlColors (Vector others) {
    return "Unsupported";
  }
  /**
   * This method is to be called to allow use of the same coloring object for
   * another domain.
   *
   * @param   domain   The domain to be colored.
   */
  public void resetDomain (SetValue domain) {
    _domain = domain;
    // Refills the shared set from the new domain.
    if (_shared != null) _domain.union(_range, _shared);
    checkRelatedDomain();
  } //resetDomain(SetValue)

  /**
   * This method is to be called to allow use of the same coloring object for
   * another domain.  If a relational type, the range is colored.
   *
   * @param   range   The range.
   */
  public void resetRange (SetValue range) {
    _range = range;
    if (_shared != null) _domain.union(_range, _shared);
    checkRelatedDomain();
  } //resetRange(SetValue)

  /**
   * Reset the coloring to its "zero" coloring.
   */
  public abstract void reset();

  /**
   * Distinguish a ScalarValue.  (The color may NOT be local -- depending on the
   * ColorPolicy in place.)
   *
   * @param   value    The index to be distinguished.
   * @return  The new color value assigned to the distinguished index.
   */
  public abstract int distinguish(ScalarValue value);

  /**
   * Distinguish a ScalarValue.  (The color is local to the ScalarType of the value.)
   *
   * @param   type      The type of the index to be distinguished.
   * @param   index     The position of the index to be distinguished.
   * @return  The new color value assigned to the distinguished index.
   */
  public abstract int distinguish(ScalarType type, int index);

  /**
   * Distinguish all scalar values within a SetValue.  This method provides each
   * scalar value with a distinct color.
   *
   * @param   value     The set to be distinguished.
   * @return  The number of new colors created
   */
  public abstract int distinguish(SetValue value);

  /**
   * Update a Coloring based on recent changes to data that is used in the value.
   * This method is assumed to be the most efficient way to update the specific
   * Coloring since the changes must have occurred to atomic data already, etc.
   *
   * @param   value   An object used to determine a new coloring.
   */
  public void updateColoring(ScalarValue value) {
    // The base versions only record the value, which getValue and getValues later return.
    _value = value;
  } //updateColoring(ScalarValue)

  /**
   * Update a Coloring based on recent changes to data that is used in the value.
   * This method is assumed to be the most efficient way to update the specific
   * Coloring since the changes must have occurred to atomic data already, etc.
   *
   * @param   value   An object used to determine a new coloring.
   */
  public void updateColoring(SetValue value) {
    _value = value;
  } //updateColoring(SetValue)

  /**
   * Update a Coloring based on recent changes to data that is used in the value.
   * This method is assumed to be the most efficient way to update the specific
   * Coloring since the changes must have occurred to atomic data already, etc.
   *
   * @param   value   An object used to determine a new coloring.
   */
  public void updateColoring(FunctionValue value) {
    _value = value;
  } //updateColoring(FunctionValue)

  /**
   * Update a Coloring based on recent changes to data that is used in the value.
   * This method is assumed to be the most efficient way to update the specific
   * Coloring since the changes must have occurred to atomic data already, etc.
   *
   * @param   value   An object used to determine a new coloring.
   */
  public void updateColoring(RelationValue value) {
    _value = value;
  } //updateColoring(RelationValue)


  /**
   * Return the color of a single direct scalar value.  This is used
   * to generate colorings for set and multiset values, etc.
   * (This method is not public.)
   *
   * @param   value   The index whose color is desired.
   * @return  The desired color (zero indicates no color).
   */
  protected abstract int directColor(ScalarValue value);

  /**
   * Return the color of a single scalar value.
   *
   * @param   index   The index whose color is desired.
   * @return  The desired color (zero indicates no color).
   */
  public abstract int color(ScalarValue index);

  /**
   * This code will return a correct color if targeted data is already known.
   * For instance, a set of atoms can be colored quickly with this technique.
   * (This code is internal to the coloring; once created (and colored) they can be
   * treated as atomic objects with related colors.)  Colorings are also responsible
   * for returning the direct color of the index when the range and domain of the
   * Coloring in question are based on the same ScalarType.
   *
   * @param   index       The index whose color is desired.
   * @return  The direct color of the specified int (atom) value.
   */
  abstract int color(int index);

  /**
   * Return a code for the colors of a target multivalue type.
   * This allows quick comparison of the colors of index sets.  (No attempt is made
   * to match up specific values in the sets -- just colors.)
   *
   * The Coloring determines the method used to color direct elements in the sets.
   *
   * @param   type          The multivalue type requested.
   * @param   colors        The restricting colors vector.  An array of colors already
   *                        matched to a specific index.  Local colorings should ignore
   *                        restricting colors.  This should be set to null when a
   *                        global index has not been established.  Global colorings use
   *                        this vector to extend coloring for a type.
   * @return              A code for the colors, including multiplicities.
   */
  public abstract int coloring(ScalarType type, int[] colors);

  /**
   * Return a code for the colors of a multivalue.
   * This allows quick comparison of the colors of index sets.  (No attempt is made
   * to match up specific values in the sets -- just colors.)
   *
   * The Coloring determines the method used to color direct elements in the sets.
   *
   * @param   index       The multivalue requested.
   * @param   colors      The restricting colors vector.  An array of colors already
   *                      matched to a specific index.  Local colorings should ignore
   *                      restricting colors.  This should be set to null when a
   *                      global index has not been established.
   * @return              A code for the colors, including multiplicities.
   */
  public abstract int coloring(SetValue index, int[] colors);

  /**
   * Return the elements in a ScalarValue that affect the color
   * of another scalar value.
   *
   * @param   index   An index that is colored.
   * @param   effects A vector in which to return the elements affecting index.
   */
  public void dependents(ScalarValue index, SetValue effects) {
    // A type outside this coloring is passed back along the chain. Past the oldest link, the
    // effects set is emptied.
    if (!baseType().includes(index.getType())) {
      if (getPrevColoring() == null) {
        effects.init();
        return;
      }
      else {
        getPrevColoring().dependents(index, effects);
        return;
      }
    }
    if (_updater.independent()) {
      effects.init();
      return;
    }
    // The updater receives the atom's int value, not the ScalarValue itself.
    _updater.dependents(index.getValue(), effects, this);
  } //dependents(ScalarValue, SetValue)

  /**
   * Return the elements in a ScalarValue that affect the color
   * of another scalar value.
   *
   * @param   index   The position of an index that is colored.
   * @param   effects A vector in which to return the elements affecting index.
   */
  public void dependents(int index, SetValue effects) {
    // There is no type check here, so index is taken to be a position in this coloring's own
    // domain.
    if (_updater.independent()) {
      effects.init();
      return;
    }
    else
      _updater.dependents(index, effects, this);
  } //dependents(int, SetValue)

  /**
   * Return the elements in a ScalarValue that affect two distinct indices
   * into a multivalue.
   *
   * @param   index1    The first index.
   * @param   index2    The second index.
   * @param   range     A vector in which to return the elements affecting indices.
   * @return  An array of swaps that produce effect on index1.  (It can be guaranteed
   *          that there will only be one possible swap.)
   *          (Returns null if this multivalue cannot be easily factored.)
   */
  public int[][] permutes(ScalarValue index1, ScalarValue index2, SetValue range) {
    // If either index lies outside this coloring's type, both are handed to the previous link
    // together.
    if (!baseType().includes(index1.getType()) ||
        !baseType().includes(index2.getType())) {
      if (getPrevColoring() == null)
        return null;
      else
        return getPrevColoring().permutes(index1, index2, range);
    }
    // Indices with different colors can never be swapped, so no swap list exists.
    if (color(index1) != color(index2)) return null;
    if (_updater.independent()) return null;
    return _updater.permutes(index1.getValue(), range, this);
  } //permutes(ScalarValue, ScalarValue, SetValue)

  /**
   * Return the elements in a ScalarValue that affect two distinct indices
   * into a multivalue.
   *
   * @param   index1    The position of the first index.
   * @param   index2    The position of the second index.
   * @param   effects   A vector in which to return the elements affecting indices.
   * @return  An array of swaps that produce non-identity effects on index1.  (It can be
   *          guaranteed that there is only one possible swap.)
   */
  public int[][] permutes(int index1, int index2, SetValue effects) {
    if (color(index1) != color(index2)) return null;
    // Unlike the ScalarValue overload, the effects set is also emptied here.
    if (_updater.independent()) {
      effects.init();
      return null;
    }
    else
      return _updater.permutes(index1, effects, this);
  } //permutes(int, int, SetValue)

  /**
   * Return the Coloring that was used prior to this one.
   *
   * @return  The previous Coloring, null if there is none.
   */
  public Coloring getPrevColoring() {
    return _prevColor;
  } //getPrevColoring()

  /**
   * Return the current value related to this Coloring.
   *
   * @return  The value that is assigned to this Coloring.
   */
  public Value getValue() {
    return _value;
  } //getValue()

  /**
   * Add a Value to this Coloring.  (This information req. for symmetries.)
   *
   * @param   val   The new Value related to this Coloring.
   */
  protected void addValue (Value val) {
    _value = val;
  } //addValue(Value)

  /**
   * Return the values related to this Coloring, and the coloring that preceded
   * this one.
   *
   * @return  An array containing Values.
   */
  public Value[] getValues() {
    // Recursive. Values come oldest first with this coloring's value last, one per link, so the
    // length equals the chain length. A link with no value set contributes null.
    Value[] values;
    if (_prevColor != null) {
      Value[] prevValues = _prevColor.getValues();
      values = new Value[prevValues.length + 1];
      for (int i = 0; i < prevValues.length; i++) values[i] = prevValues[i];
      values[prevValues.length] = _value;
      return values;
    }
    else {
      values = new Value[1];
      values[0] = _value;
      return values;
    }
  } //getValues()

  /**
   * Shared by all colorings. It scales the offset to a related earlier coloring by the number of
   * links skipped.
   */
  protected static int _coloringIncrement = 0;
  protected ScalarType _baseType;
  protected SetValue _domain;
  protected SetValue _range;
  protected SetValue _shared;
  protected ScalarType _rangeType;

  protected Coloring _prevRelatedDomain;
  protected Coloring _prevRelatedRange; // Special case.
  protected ColorUpdater _updater;
  protected ColorPolicy _policy;
  protected int _prevRelatedIncrement;

  protected Scope _scope;
  /**
   * Private, so subclasses reach the chain through getPrevColoring.
   */
  private Coloring _prevColor;
  private Value _value;
} //class Coloring
