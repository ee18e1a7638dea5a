package ladybug.selenum.isomorph;

import java.util.Enumeration;
import java.util.Vector;

import ladybug.engine.FunctionValue;
import ladybug.engine.RelationValue;
import ladybug.engine.ScalarValue;
import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.parse.ScalarType;
import ladybug.parse.SetType;
import ladybug.parse.Tree;

/**
 * This class handles the common case where the effects of a symmetry
 * are local and clearly separate allowable permutations.  Thus,
 * structures with symmetry are "enumerated" elsewhere as permutations
 * of fully enumerated subsets; thus, the only way a symmetry changes
 * is by the addition/deletion of elements, or by mods that destroy
 * the coloring (such as adding/deleting a const symmetry relation).
 * Hence, the global coloring can be simply recompiled as appropriate.
 */

public class LocalColoring extends Coloring {

  /**
   * _elems maps an element value to its position in the domain, or -1 if it is outside it;
   * _coloredElems maps a position back to the element value. _colors is indexed by position.
   */
  private int _numElems;
  private int _numColors;
  // colors of each input element
  private int[] _colors;
  private int[] _elems;
  private int[] _coloredElems;

  /**
   * Constructor for coloring for a preexisting set.
   * The colors are initially taken from the previous related
   * coloring, or are the zero coloring if there is none.
   */

  LocalColoring(SetValue domain, Scope scope, Coloring prevColoring,
		ColorPolicy policy) {
    super(domain, scope, prevColoring, policy);
    // The updater must exist before resetDomain, which passes the new domain on to it.
    _updater = policy.chooseUpdater(this);
    resetDomain(domain);
    reset();
  }
 
  /**
   * Constructor for coloring for a preexisting base type (no range type).
   */

  LocalColoring(ScalarType type, Scope scope, Coloring prevColoring,
		       ColorPolicy policy) {
    this(type.universe(scope), scope, prevColoring, policy);
  }

  /**
   * Constructor for coloring for a preexisting type (no range type).
   */

  LocalColoring(SetType stype, Scope scope, Coloring prevColoring,
		       ColorPolicy policy) {
    this(stype.elemType().universe(scope), scope, prevColoring, policy);
  }

  void updateNumColors(int addl) {
    _numColors += addl;
  }

  int[] getColors(ScalarType type) {
    if (sameType(type, baseType())) {
      return _colors;
    }
    return null;
  }

  boolean colors(ScalarType type) {
    return sameType(type, baseType());
  }

  /**
   * nthElement counts from 1, so position i holds the (i+1)-th element. _colors is reallocated at
   * 0, so reset() must follow to take colors from the previous coloring.
   */
  public void resetDomain(SetValue domain) {
    super.resetDomain(domain);
    _numElems = domain.card();
    _elems = new int[(int) baseType().numValues(_scope)];
    _coloredElems = new int[_numElems];
    for (int i = 0; i < _elems.length; i++) {
      _elems[i] = -1;
    }
    for (int i = 0; i < _numElems; i++) {
      _coloredElems[i] = domain.nthElement(i+1);
      _elems[domain.nthElement(i+1)] = i;
    }
    _colors = new int[_numElems];
    _updater.resetDomain(domain);
  }

  public void reset() {
    resetColors();
  }

  public String dumpAllColors() {
    
    String s = Tree.linesep() + "Colorings:" + Tree.linesep();
    s = s + dumpAddlColors(new Vector());
    return s;
  }

  /**
   * Function that recurses for dumping all colors and 
   * assuming it was initiated from top of structure.
   * Initially called by dumpAllColors().
   * 'dumpedDomains' is a vector of domains that's been dumped so far
   * to prevent re-printing of elements colored previously.
   */

  protected String dumpAddlColors(Vector dumpedDomains) {

    String s = "";
    // Starts with all of this domain and removes elements already printed by newer colorings, so
    // each element is printed once.
    SetValue newElems = new SetValue(new SetType(_baseType), _scope);
    newElems.init(_domain);
    Enumeration domains = dumpedDomains.elements();
    while (domains.hasMoreElements()) {
      SetValue sv = (SetValue) domains.nextElement();
      if (! _baseType.includes(sv.elemType())) {
	continue; 
      }
      // An earlier domain that holds all of these elements leaves none new to print.
      if (sv.contains(newElems)) {
	newElems.init();
	break;
      }
      newElems.diff(sv, newElems);
      if (newElems.isEmpty()) {
	break;
      }
    }
    if (! newElems.isEmpty()) {
      s = Tree.linesep() + _baseType.getName() +
	":" + Tree.linesep();
      int[] colors = new int[newElems.card()];
      coloring(newElems, colors);
      for (int i = 0; i < colors.length; i++) {
	s = s + "  " + _baseType.getElementName(newElems.nthElement(i+1))
	  + ":" + (colors[i] + dumpedDomains.size() * Coloring._coloringIncrement);
      }
      s = s + Tree.linesep();
      dumpedDomains.addElement(newElems);
    }
    if (getPrevColoring() != null) {
      s = s + getPrevColoring().dumpAddlColors(dumpedDomains);
    }
    return s;
  }

  public String dumpColors() {
    String s = Tree.linesep() + _baseType.getName() + ":" + Tree.linesep();
    int[] colors = new int[_domain.card()];
    coloring(_domain, colors);
    for (int i = 0; i < colors.length; i++) {
      s = s + "  " + _baseType.getElementName(_domain.nthElement(i+1)) +
	":" + colors[i];
    }
    s = s + Tree.linesep();
    return s;
  }

  /**
   * Walks back along the chain to the first coloring whose domain holds the element; each level
   * back adds one increment. Example: color 3 found two levels back gives 3 + 2 *
   * _coloringIncrement.
   */
  public int color(ScalarValue index) {
    Coloring c = this;
    int level = 0;
    while (c != null) {
      if (c.baseType().includes(index.getType()) && c.domain().hasElement(index)) {
	return c.directColor(index) + level * Coloring._coloringIncrement;
      }
      c = c.getPrevColoring();
      level++;
    }
    return 0;
  }

  int color(int index) {
    if (_elems[index] < 0) {
      return 0;
    }
    // index is an element value; elements outside the domain all read as color 0.
    return _colors[_elems[index]];
  }

  public int coloring(ScalarType domainType, int[] colors) {

    return coloring(domainType.universe(_scope), colors);
  }

  public int coloring(SetValue domain, int[] colors) {

    // A different element type is passed to the previous coloring, or gets the zero coloring if
    // there is none.
    if (! sameType(domain.elemType(), baseType())) {
      if (getPrevColoring() != null) {
	return getPrevColoring().coloring(domain, colors);
      } else {
	return zeroColoring(domain, colors);
      }
    }
    if (domain().contains(domain)) {
      return directColoring(domain, 0, colors);
    }
    int numColors;
    if (getPrevColoring() == null) {
      numColors = zeroColoring(domain, colors);
    } else {
      // Elements outside this domain take the previous colors; those inside are then overwritten,
      // shifted past the previous color count so they stay distinct from it.
      numColors = getPrevColoring().coloring(domain, colors);
    }
    if (domain.overlaps(_domain)) {
      return directColoring(domain, numColors, colors);
    }
    return numColors;
  }


  public int distinguish(ScalarValue elem) {
    if (! sameType(elem.getType(), baseType())) {
      return(0);
    }
    return distinguish(elem.getValue());
  }

  public int distinguish(ScalarType stype, int elem) {
    if (! sameType(stype, baseType())) {
      return(0);
    }
    return distinguish(elem);
  }

  /**
   * Uses old NF & CO algorithm.
   */

  private int distinguish(int elem) {
    // Colors are kept by position in the domain, not by element value.
    int index = _elems[elem];
    if (index < 0) {
      return 0;
    }

    int j;
    int incr = 0;

    // Fast algorithm with no object creation.
    // This algorithm will only increment the color of OBJ if there
    // are elements with immediately higher or lower color than it.
    // And then it will increment all elems with higher colors
    // than OBJ by the same amount.  This preserves the order
    // property. Also, note that this procedure typically adds one
    // to the color #, which tends to raise the color #s over time.
    // However, this is still useful because it helps keep the 
    // color #s small (2 rather than 3) and also keeps domain elems
    // at the same relative color-ordering.  This is needed for the
    // fast algorithm for image-normalization/color-ordering for
    // functions.
    
    // Don't increment if already unique (avoid more patterns?).
    if (index + 1 < _colors.length &&
	_colors[index+1] == _colors[index]) {
      incr++;
    }
    if (index > 0 && _colors[index-1] == _colors[index]) {
      _colors[index]++;
      incr++;
    }
    if (incr > 0) {
      for (j = index+1; j < _colors.length; j++) {
	_colors[j] += incr;
      }
      // Each increment adds that many distinct colors, so the count stays in step with the array.
      _numColors += incr;
      return incr;
    } else {
      return incr;
    }
  }

  public int distinguish(SetValue value) {

    int incr = 0;
    for (int index = 1; index < _numElems; index++) {
      // Same run splitting as in GlobalColoring, but positions are mapped back to element values
      // before the membership test.
      if (_colors[index] + incr == _colors[index-1]) {
	if (value.hasElement(_coloredElems[index]) !=
	    value.hasElement(_coloredElems[index-1])) {
	  incr++;
	}
      }
      _colors[index] += incr;
    }
    _numColors += incr;
    return incr;
  }

  public void updateColoring(ScalarValue value) {
    super.updateColoring(value);
    resetColors();
    _updater.update(value, _colors);
  }

  public void updateColoring(SetValue value) {
    super.updateColoring(value);
    resetColors();
    _updater.update(value, _colors);
  }

  public void updateColoring(FunctionValue value) {
    super.updateColoring(value);
    resetColors();
    _updater.update(value, _colors, null);
  }

  public void updateColoring(RelationValue value) {
    super.updateColoring(value);
    resetColors();
    _updater.update(value, _colors, null);
  }

  private void resetColors() {
    // Without a related previous domain the colors are the zero coloring.
    if (_prevRelatedDomain == null) {
      _numColors = zeroColoring(_domain, _colors);
      return;
    }
    _numColors = _prevRelatedDomain.coloring(_domain, _colors);
  }

  protected int directColor(ScalarValue elem) {
    int index = _elems[elem.getValue()];
    if (index < 0) {
      return 0;
    }
    return _colors[index];
  }

  /**
   * This private version is used by both coloring(ScalarType domainType...)
   * and coloring(SetValue domain...).
   */ 
  
  private int directColoring(SetValue domain, int offset, int[] colors) {
    int j = 0;
    // j advances for every member of domain, even those outside this one, so slots line up with
    // the order used by coloring(SetValue...). Slots for elements outside this domain keep
    // whatever they already held.
    for (int i = 0; i <= domain.maxElem(); i++) {
      if (domain.hasElement(i)) {
	if (_elems[i] >= 0) {
	  colors[j] = _colors[_elems[i]] + offset;
	}
	j++;
      }
    }
    return _numColors + offset;
  }
}
