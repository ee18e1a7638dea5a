package ladybug.selenum.isomorph;

import ladybug.engine.FunctionValue;
import ladybug.engine.RelOrFuncValue;
import ladybug.engine.RelationValue;
import ladybug.engine.ScalarValue;
import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.parse.RelationType;
import ladybug.parse.ScalarType;
import ladybug.parse.SetType;
import ladybug.parse.Tree;

/**
 * This class handles the case where the effects of a symmetry
 * spread throughout the structure but maintain the identity of
 * individual nodes: for example, an interval with a reflection
 * symmetry at its center, or a symmetric group.  These are
 * handled by maintaining a single coloring, even if elements
 * in the structure are created or destroyed.
 *
 */

public class GlobalColoring extends Coloring {

  // colors of each input element
  private int[][] colorings;
  /**
   * Both arrays are the same arrays held in colorings, not copies, so an updater writing into them
   * changes the stored colors directly.
   */
  private int[] baseColors;
  private int[] rangeColors;

  // whether the color updater has any dependence that might
  // cause coupling between types 
  private boolean anyDependent;

  // maintains framework for handling dependencies between types
  private ColorFrameWork framework;

  private ScalarType[] types;
  private Coloring[] lastColors;
  private SetValue[] universes;

  /**
   * Constructor for coloring for a preexisting set.
   * The color function is initially the zero coloring.
   */

  GlobalColoring(SetValue domain, Scope scope, Coloring prevColoring,
		 ColorPolicy policy) {
    super(domain, scope, prevColoring, policy);
    initColors();
  }
 
  /**
   * Constructor for coloring for a preexisting base type (no range type).
   * The color function is initially the zero coloring.
   */

  GlobalColoring(ScalarType type, Scope scope, Coloring prevColoring,
		       ColorPolicy policy) {
    super(type, scope, prevColoring, policy);
    initColors();
  }

  /**
   * Constructor for coloring for a preexisting type (no range type).
   * The color function is initially the zero coloring.
   */

  GlobalColoring(SetType stype, Scope scope, Coloring prevColoring,
		       ColorPolicy policy) {
    super(stype, scope, prevColoring, policy);
    initColors();
  }

  /**
   * Constructor for coloring for a preexisting type (no range type).
   * The color function is initially the zero coloring.
   */

  GlobalColoring(RelationType rtype, Scope scope, Coloring prevColoring,
		       ColorPolicy policy) {
    super(rtype, scope, prevColoring, policy);
    initColors();
  }

  /**
   * Constructor for coloring for a preexisting relation or function.
   * The color function is initially the zero coloring.
   */

  GlobalColoring(SetValue domain, SetValue range, Scope scope,
		       Coloring prevColoring, ColorPolicy policy) {
    super(domain, range, scope, prevColoring, policy);
    initColors();
  }


  /**
   * Order matters: the type table must exist before baseColors and rangeColors can be looked up in
   * it, and the updater is chosen only once they are set.
   */
  private void initColors() {
    colorings = null;
    types = null;
    lastColors = null;
    universes = null;
    anyDependent = false;
    framework = null;
    buildColorings(this);
    baseColors = getColors(baseType());
    if (range() != null) {
      rangeColors = getColors(rangeType());
    } else {
      rangeColors = null;
    }
    _updater = _policy.chooseUpdater(this);
  }

  /**
   * Recurses down _prevColoring lists to add all coloring
   * types.
   */

  private void buildColorings(Coloring c) {
    // Recursing first visits the oldest coloring before newer ones, so types get indices in chain
    // order and a newer coloring overwrites lastColors for a type it shares.
    if (c.getPrevColoring() != null) {
      buildColorings(c.getPrevColoring());
    }
    ColorUpdater u = c.updater();
    if (u != null && !u.independent()) {
      anyDependent = true;
    }
    // Every type in the chain gets a color array, so a GlobalColoring colors all types its
    // predecessors color.
    addType(c, c.baseType());
    if (c.range() != null) {
      addType(c, c.rangeType());
    }
  }

  /**
   * Adds a new coloring to the arrays.  If the type is already
   * present, records the given coloring as the last one for that type.
   * Used by buildColorings(Coloring c)
   */

  private void addType(Coloring c, ScalarType st) {
    int i;
    if (types == null) {
      i = 0;

      types = new ScalarType[1];
      types[0] = st;
      colorings = new int[1][];
      // One color per value of the type's full universe, indexed by element value; all start
      // with the zero coloring.
      colorings[0] = new int[(int) st.numValues(_scope)];
      zeroColoring(st.universe(_scope), colorings[0]);
      lastColors = new Coloring[1];
      universes = new SetValue[1];
      universes[0] = st.universe(_scope);
    } else {
      // Linear search with equiv; the first equivalent type wins, so a type is never stored twice.
      for (i = 0; i < types.length && !types[i].equiv(st); i++);
      if (i == types.length) {
	ScalarType[] oldTypes = types;
	types = new ScalarType[i+1];
	types[i] = st; // not equiv to any previous type
	int[][] oldColorings = colorings;
	colorings = new int[i+1][];
	colorings[i] = new int[(int) st.numValues(_scope)];
	zeroColoring(st.universe(_scope), colorings[i]);
	int j;
	Coloring[] oldColors = lastColors;
	lastColors = new Coloring[i+1];
	SetValue[] oldUnivs = universes;
	universes = new SetValue[i+1];
	for (j = 0; j < i; j++) {
	  types[j] = oldTypes[j];
	  colorings[j] = oldColorings[j];
	  lastColors[j] = oldColors[j];
	  universes[j] = oldUnivs[j];
	}
	universes[i] = st.universe(_scope);
      }
    }
    // Only predecessors are recorded, so a type colored only by this coloring keeps a null entry
    // and resetColors fills it with the zero coloring.
    if (c != this) {
      lastColors[i] = c;
    }
  }

  /**
   * Built lazily and only when some updater in the chain is dependent; otherwise this returns
   * null, which is why every caller checks anyDependent first.
   */
  private ColorFrameWork getFramework() {
    if (anyDependent && framework == null) {
      framework = new ColorFrameWork(this);
      buildFramework(this);
    }
    return framework;
  }

  private void buildFramework(Coloring c) {
    Value val = c.getValue();
    if (val instanceof RelOrFuncValue) {
      // Each relation or function value contributes two frames, one for each value of the boolean
      // flag.
      ColorFrame cf = new ColorFrame((RelOrFuncValue) val, true, c, c.updater());
      framework.addFrame(cf);
      cf = new ColorFrame((RelOrFuncValue) val, false, c, c.updater());
      framework.addFrame(cf);
    }
    if (c.getPrevColoring() != null) {
      buildFramework(c.getPrevColoring());
    }
  }

  /**
   * Returns the live array for the type, or null if this coloring does not color it.
   */
  int[] getColors(ScalarType type) {
    if (types == null) {
      return null;
    }
    for (int i = 0; i < types.length; i++) {
      if (types[i].equiv(type)) {
	return colorings[i];
      }
    }
    return null;
  }

  public void reset() {
    resetColors();
  }


  private void resetColors() {
    if (types == null) {
      return;
    }
    for (int i = 0; i < types.length; i++) {
      // No predecessor colors this type, so it starts again from the zero coloring.
      if (lastColors[i] == null) {
	zeroColoring(universes[i], colorings[i]);
      } else {
	lastColors[i].coloring(universes[i], colorings[i]);
      }
    }
  }

  public String dumpAllColors() {
    return dumpColors();
  }

  public String dumpColors() {
    if (types == null) {
      return("");
    }
    String s = "all colors";
    for (int i = 0; i < types.length; i++) {
      s = s + Tree.linesep() + types[i].getName() + ":" + Tree.linesep();
      for (int j = 0; j < colorings[i].length; j++) {
	s = s + "  " + types[i].getElementName(j) + ":" +
	  colorings[i][j];
      }
      s = s + Tree.linesep();
    }
    return s;
  }

  /**
   * True if this coloring colors the given type.
   */
  public boolean colors(ScalarType type) {
    if (types == null) {
      return false;
    }
    for (int i = 0; i < types.length; i++) {
      if (types[i].equiv(type)) {
	return true;
      }
    }
    return false;
  }

  public int distinguish(ScalarValue elem) {
    if (types == null) {
      return 0;
    }
    ScalarType domainType = (ScalarType) elem.getType();
    return distinguish(domainType, elem.getValue());
  }

  public int distinguish(int elem) {
    return distinguish(baseType(), elem);
  }

  /**
   *  Uses old NF & CO algorithm
   */
  public int distinguish(ScalarType domainType, int elem) {
    if (types == null) {
      return 0;
    }
    int i;
    // An element of a type this coloring does not hold cannot be told apart here, so nothing
    // changes.
    for (i = 0; i < types.length && !types[i].equiv(domainType); i++);
    if (i == types.length) {
      return 0;
    }

    int j;
    int incr = 0;
    int index = elem;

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
    
    // don't increment if already unique (avoid more patterns?)
    if (index + 1 < colorings[i].length &&
        colorings[i][index+1] == colorings[i][index]) {
      incr++;
    }
    if (index > 0 && colorings[i][index-1] == colorings[i][index]) {
      colorings[i][index]++;
      incr++;
    }
    if (incr > 0) {
      for (j = index+1; j < colorings[i].length; j++) {
	colorings[i][j] += incr;
      }
      if (anyDependent) {
        getFramework().colorUpdated(domainType);
      }
      return incr;
    } else {
      return incr;
    }	
  }

  public int distinguish(SetValue value) {
    if (types == null) {
      return 0;
    }
    ScalarType domainType = ((SetType) value.getType()).elemType();
    int i;
    for (i = 0; i < types.length && !types[i].equiv(domainType); i++);
    if (i == types.length) {
      return 0;
    }
    int incr = 0;
    // Each run of equal colors is split wherever set membership changes between neighbours. The
    // test adds incr because the previous entry has already been shifted. Example: [0,0,0] with
    // members {0,2} becomes [0,1,2] and returns 2.
    for (int index = 1; index < colorings[i].length; index++) {
      if (colorings[i][index] + incr == colorings[i][index-1]) {
	if (value.hasElement(index) != value.hasElement(index-1)) {
	  incr++;
	}
      }
      colorings[i][index] += incr;
    }
    if (incr > 0 && anyDependent) {
      getFramework().colorUpdated(domainType);
    }
    return incr;
  }

  public void updateColoring(ScalarValue value) {
    super.updateColoring(value);
    // Colors restart from the previous colorings before the updater refines them, so repeated
    // updates do not accumulate.
    resetColors();
    if (_updater.update(value, baseColors) > 0 && anyDependent) {
      getFramework().colorUpdated(baseType());
    }
  }

  public void updateColoring(SetValue value) {
    super.updateColoring(value);
    resetColors();
    if (_updater.update(value, baseColors) > 0 && anyDependent) {
      getFramework().colorUpdated(baseType());
    }
  }

  public void updateColoring(FunctionValue value) {
    super.updateColoring(value);
    resetColors();
    // Both domain and range colors may have changed, so both types are reported to the framework.
    if (_updater.update(value, baseColors, rangeColors) > 0 && anyDependent) {
      getFramework().colorUpdated(baseType());
      getFramework().colorUpdated(rangeType());
    }
  }

  public void updateColoring(RelationValue value) {
    super.updateColoring(value);
    resetColors();
    if (_updater.update(value, baseColors, rangeColors) > 0 && anyDependent) {
      getFramework().colorUpdated(baseType());
      getFramework().colorUpdated(rangeType());
    }
  }

  public int color(ScalarValue index) {
    return directColor(index);
  }

  /**
   * Looks up the range type, not the base type; index is an element value of the range.
   */
  int color(int index) {
    if (types == null) {
      return 0;
    }
    ScalarType st = rangeType();
    for (int i = 0; i < types.length; i++) {
      if (types[i].equiv(st)) {
	return colorings[i][index];
      }
    }
    return 0;
  }
	
  protected int directColor(ScalarValue index) {
    if (types == null) {
      return 0;
    }
    ScalarType st = (ScalarType) index.getType();
    for (int i = 0; i < types.length; i++) {
      if (types[i].equiv(st)) {
	return colorings[i][index.getValue()];
      }
    }
    return 0;
  }

  /**
   * Copies the type's colors and counts the places where neighbouring colors differ; for a sorted
   * coloring this is the number of distinct colors. colors must have at least one entry and no
   * more than the type has values.
   */
  public int coloring(ScalarType domainType, int[] colors) {
    if (types == null) {
      return zeroColoring(domainType.universe(_scope), colors);
    }
    for (int i = 0; i < types.length; i++) {
      if (types[i].equiv(domainType)) {
	int nc = 1;
	colors[0] = colorings[i][0];
	for (int j = 1; j < colors.length; j++) {
	  colors[j] = colorings[i][j];
	  if (colors[j] != colors[j-1]) {
	    nc++;
	  }
	}
	return nc;
      }
    }
    return zeroColoring(domainType.universe(_scope), colors);
  }
			

  /**
   * Packs the colors of the domain's members, in element order, into the front of colors, which
   * needs at least card() entries; an empty domain still reports 1 color.
   */
  public int coloring(SetValue domain, int[] colors) {
    ScalarType domainType = ((SetType) domain.getType()).elemType();
    if (types == null) {
      return zeroColoring(domain, colors);
    }
    for (int i = 0; i < types.length; i++) {
      if (types[i].equiv(domainType)) {
	int nc = 1;
	int x = 0;
	for (int j = 0; j < colorings[i].length; j++) {
	  if (domain.hasElement(j)) {
	    colors[x] = colorings[i][j];
	    if (x > 0 &&colors[x] != colors[x-1]) {
	      nc++;
	    }
	    x++;
	  }
	}
	return nc;
      }
    }
    return zeroColoring(domain, colors);
  }
}
