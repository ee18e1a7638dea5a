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
import ladybug.parse.Type;

/**
 * A local coloring (see LocalColoring) for a domain and a range, as used
 * for the values of a relation or function variable. It keeps one color
 * array for the domain and one for the range, each indexed by position in
 * its set. When the domain and range have the same element type, an
 * element is one atom on both sides, so a single color array is kept,
 * indexed by position in the union of domain and range.
 *
 * Equal colors stay adjacent and in increasing order of position, because
 * generators find color classes by comparing neighbours.
 */
class RelLocalColoring extends Coloring {

  /**
   * The colors of one set: elems maps an element value to its position,
   * or -1 if it is outside the set; colored maps a position back to the
   * element value; colors is indexed by position.
   */
  private static class Side {
    SetValue set;
    int num;
    int numColors;
    int[] elems;
    int[] colored;
    int[] colors;

    void build(SetValue s, int typeSize) {
      set = s;
      num = s.card();
      elems = new int[typeSize];
      colored = new int[num];
      for (int i = 0; i < elems.length; i++) {
        elems[i] = -1;
      }
      for (int i = 0; i < num; i++) {
        colored[i] = s.nthElement(i+1);
        elems[colored[i]] = i;
      }
      colors = new int[num];
      numColors = 1;
    }

    int position(int elem) {
      if (elem < 0 || elem >= elems.length) {
        return -1;
      }
      return elems[elem];
    }

    void zero() {
      numColors = zeroColoring(set, colors);
    }

    /**
     * Uses old NF & CO algorithm, as LocalColoring: the element gets a color
     * of its own, and every later color is raised so the order is kept.
     */
    int distinguish(int elem) {
      int index = position(elem);
      if (index < 0) {
        return 0;
      }
      int incr = 0;
      if (index + 1 < num && colors[index+1] == colors[index]) {
        incr++;
      }
      if (index > 0 && colors[index-1] == colors[index]) {
        colors[index]++;
        incr++;
      }
      if (incr > 0) {
        for (int j = index+1; j < num; j++) {
          colors[j] += incr;
        }
        numColors += incr;
      }
      return incr;
    }

    /**
     * Splits every run of equal colors where membership in value changes.
     */
    int distinguish(SetValue value) {
      int incr = 0;
      for (int index = 1; index < num; index++) {
        if (colors[index] + incr == colors[index-1]) {
          if (value.hasElement(colored[index]) !=
              value.hasElement(colored[index-1])) {
            incr++;
          }
        }
        colors[index] += incr;
      }
      numColors += incr;
      return incr;
    }

    /**
     * Writes the colors (plus offset) of the members of s that are in this
     * set into the slots of colors that line up with the members of s.
     */
    void directColoring(SetValue s, int offset, int[] out) {
      int j = 0;
      for (int i = 0; i <= s.maxElem(); i++) {
        if (s.hasElement(i)) {
          int p = position(i);
          if (p >= 0) {
            out[j] = colors[p] + offset;
          }
          j++;
        }
      }
    }

    void countColors() {
      numColors = 1;
      for (int i = 1; i < num; i++) {
        if (colors[i] != colors[i-1]) {
          numColors++;
        }
      }
    }
  } // Side

  private Side _dom;      // domain side (unused as live colors when shared)
  private Side _ran;      // range side (unused as live colors when shared)
  private Side _both;     // union of domain and range, when they share a type
  private int[] _dTmp;    // domain view of _both colors, for the updater
  private int[] _rTmp;    // range view of _both colors, for the updater

  /**
   * Constructor for coloring for a domain and a range.
   * The colors are initially taken from the previous related colorings,
   * or are the zero coloring if there are none.
   */
  RelLocalColoring(SetValue domain, SetValue range, Scope scope,
                   Coloring prevColoring, ColorPolicy policy) {
    super(domain, range, scope, prevColoring, policy);
    _updater = policy.chooseUpdater(this);
    _dom = new Side();
    _ran = new Side();
    if (_shared != null) {
      _both = new Side();
    }
    buildSides();
    reset();
  }

  private void buildSides() {
    _dom.build(_domain, (int) baseType().numValues(_scope));
    _ran.build(_range, (int) rangeType().numValues(_scope));
    if (_both != null) {
      _both.build(_shared, (int) baseType().numValues(_scope));
      _dTmp = new int[_dom.num];
      _rTmp = new int[_ran.num];
    }
  }

  /**
   * The side that holds the live colors of elements of type t, or null.
   */
  private Side sideFor(Type t) {
    if (sameType(t, baseType())) {
      return (_both != null) ? _both : _dom;
    }
    if (sameType(t, rangeType())) {
      return (_both != null) ? _both : _ran;
    }
    return null;
  }

  void updateNumColors(int addl) {
    _dom.numColors += addl;
  }

  void updateNumRColors(int addl) {
    _ran.numColors += addl;
  }

  int[] getColors(ScalarType type) {
    Side s = sideFor(type);
    if (s == null) {
      return null;
    }
    return s.colors;
  }

  boolean colors(ScalarType type) {
    return sameType(type, baseType()) || sameType(type, rangeType());
  }

  /**
   * A domain set of the range type only is taken to be a new range,
   * since generators hand their range to the coloring this way.
   * The colors are reset.
   */
  public void resetDomain(SetValue domain) {
    if (!sameType(domain.elemType(), baseType()) &&
        sameType(domain.elemType(), rangeType())) {
      resetRange(domain);
      return;
    }
    super.resetDomain(domain);
    if (_dom == null) {
      return;         // called before the sides exist
    }
    buildSides();
    _updater.resetDomain(domain);
    resetColors();
  }

  public void resetRange(SetValue range) {
    super.resetRange(range);
    if (_ran == null) {
      return;
    }
    buildSides();
    _updater.resetRange(range);
    resetColors();
  }

  public void reset() {
    resetColors();
  }

  private void resetColors() {
    if (_both != null) {
      resetSide(_both, _prevRelatedDomain);
    } else {
      resetSide(_dom, _prevRelatedDomain);
      resetSide(_ran, _prevRelatedRange);
    }
  }

  private void resetSide(Side s, Coloring related) {
    if (related == null) {
      s.zero();
      return;
    }
    if (s.num > 0) {
      related.coloring(s.set, s.colors);
    }
    s.countColors();
  }

  public String dumpAllColors() {
    String s = Tree.linesep() + "Colorings:" + Tree.linesep();
    s = s + dumpAddlColors(new Vector());
    return s;
  }

  /**
   * Dumps the elements of each side not dumped yet by a newer coloring,
   * then those of the previous colorings.
   */
  protected String dumpAddlColors(Vector dumpedDomains) {
    String s;
    if (_both != null) {
      s = dumpNewColors(_both, baseType(), dumpedDomains);
    } else {
      s = dumpNewColors(_dom, baseType(), dumpedDomains);
      s = s + dumpNewColors(_ran, rangeType(), dumpedDomains);
    }
    if (getPrevColoring() != null) {
      s = s + getPrevColoring().dumpAddlColors(dumpedDomains);
    }
    return s;
  }

  private String dumpNewColors(Side side, ScalarType type, Vector dumpedDomains) {
    String s = "";
    SetValue newElems = new SetValue(new SetType(type), _scope);
    newElems.init(side.set);
    Enumeration domains = dumpedDomains.elements();
    while (domains.hasMoreElements()) {
      SetValue sv = (SetValue) domains.nextElement();
      if (! type.includes(sv.elemType())) {
        continue;
      }
      newElems.diff(sv, newElems);
    }
    if (! newElems.isEmpty()) {
      s = Tree.linesep() + type.getName() + ":" + Tree.linesep();
      int[] colors = new int[newElems.card()];
      side.directColoring(newElems, 0, colors);
      for (int i = 0; i < colors.length; i++) {
        s = s + "  " + type.getElementName(newElems.nthElement(i+1))
          + ":" + (colors[i] + dumpedDomains.size() * Coloring._coloringIncrement);
      }
      s = s + Tree.linesep();
      dumpedDomains.addElement(newElems);
    }
    return s;
  }

  public String dumpColors() {
    if (_both != null) {
      return dumpSide(_both, baseType());
    }
    return dumpSide(_dom, baseType()) + dumpSide(_ran, rangeType());
  }

  private String dumpSide(Side side, ScalarType type) {
    String s = Tree.linesep() + type.getName() + ":" + Tree.linesep();
    for (int i = 0; i < side.num; i++) {
      s = s + "  " + type.getElementName(side.colored[i]) + ":" + side.colors[i];
    }
    s = s + Tree.linesep();
    return s;
  }

  public int color(ScalarValue index) {
    Side s = sideFor(index.getType());
    if (s != null && s.position(index.getValue()) >= 0) {
      return directColor(index);
    }
    if (getPrevColoring() != null) {
      return getPrevColoring().color(index) + Coloring._coloringIncrement;
    }
    return 0;
  }

  /**
   * The color of an element of the range.
   */
  int color(int index) {
    Side s = (_both != null) ? _both : _ran;
    int p = s.position(index);
    if (p < 0) {
      return 0;
    }
    return s.colors[p];
  }

  protected int directColor(ScalarValue elem) {
    Side s = sideFor(elem.getType());
    if (s == null) {
      return 0;
    }
    int p = s.position(elem.getValue());
    if (p < 0) {
      return 0;
    }
    return s.colors[p];
  }

  public int coloring(ScalarType domainType, int[] colors) {
    return coloring(domainType.universe(_scope), colors);
  }

  /**
   * Colors of the members of domain, in increasing order, renumbered from
   * 0 with order kept; returns the number of colors. Members outside this
   * coloring take the colors of the previous coloring, below this
   * coloring's own.
   */
  public int coloring(SetValue domain, int[] colors) {
    int n = domain.card();
    Side s = sideFor(domain.elemType());
    if (s == null) {
      if (getPrevColoring() != null) {
        return getPrevColoring().coloring(domain, colors);
      }
      return zeroColoring(domain, colors);
    }
    if (s.set.contains(domain)) {
      s.directColoring(domain, 0, colors);
      return normalize(colors, n);
    }
    if (getPrevColoring() == null) {
      zeroColoring(domain, colors);
    } else {
      getPrevColoring().coloring(domain, colors);
    }
    if (domain.overlaps(s.set)) {
      int offset = 0;
      for (int i = 0; i < n; i++) {
        if (colors[i] + 1 > offset) {
          offset = colors[i] + 1;
        }
      }
      s.directColoring(domain, offset, colors);
    }
    return normalize(colors, n);
  }

  /**
   * Renumbers colors[0..n-1] to 0, 1, ... keeping equality and order;
   * returns the number of distinct colors (at least 1).
   */
  private static int normalize(int[] colors, int n) {
    int[] sorted = new int[n];
    int distinct = 0;
    for (int i = 0; i < n; i++) {
      int v = colors[i];
      int j = 0;
      while (j < distinct && sorted[j] < v) {
        j++;
      }
      if (j < distinct && sorted[j] == v) {
        continue;
      }
      for (int k = distinct; k > j; k--) {
        sorted[k] = sorted[k-1];
      }
      sorted[j] = v;
      distinct++;
    }
    for (int i = 0; i < n; i++) {
      int j = 0;
      while (sorted[j] != colors[i]) {
        j++;
      }
      colors[i] = j;
    }
    return (distinct > 0) ? distinct : 1;
  }

  public int distinguish(ScalarValue elem) {
    Side s = sideFor(elem.getType());
    if (s == null) {
      return 0;
    }
    return s.distinguish(elem.getValue());
  }

  public int distinguish(ScalarType stype, int elem) {
    Side s = sideFor(stype);
    if (s == null) {
      return 0;
    }
    return s.distinguish(elem);
  }

  public int distinguish(SetValue value) {
    Side s = sideFor(value.elemType());
    if (s == null) {
      return 0;
    }
    return s.distinguish(value);
  }

  public void updateColoring(ScalarValue value) {
    super.updateColoring(value);
    resetColors();
    Side s = sideFor(value.getType());
    _updater.update(value, (s != null) ? s.colors : _dom.colors);
  }

  public void updateColoring(SetValue value) {
    super.updateColoring(value);
    resetColors();
    Side s = sideFor(value.elemType());
    _updater.update(value, (s != null) ? s.colors : _dom.colors);
  }

  public void updateColoring(FunctionValue value) {
    super.updateColoring(value);
    resetColors();
    if (_both == null) {
      _updater.update(value, _dom.colors, _ran.colors);
      return;
    }
    loadViews();
    _updater.update(value, _dTmp, _rTmp);
    mergeViews();
  }

  public void updateColoring(RelationValue value) {
    super.updateColoring(value);
    resetColors();
    if (_both == null) {
      _updater.update(value, _dom.colors, _ran.colors);
      return;
    }
    loadViews();
    _updater.update(value, _dTmp, _rTmp);
    mergeViews();
  }

  /**
   * Copies the shared colors into the domain and range views.
   */
  private void loadViews() {
    for (int p = 0; p < _dom.num; p++) {
      _dTmp[p] = _both.colors[_both.position(_dom.colored[p])];
    }
    for (int p = 0; p < _ran.num; p++) {
      _rTmp[p] = _both.colors[_both.position(_ran.colored[p])];
    }
  }

  /**
   * Takes back the refinements of both views: neighbouring elements keep
   * one color only if they had one color and neither view split them.
   */
  private void mergeViews() {
    int[] c = _both.colors;
    int prevOld = 0;
    for (int p = 0; p < _both.num; p++) {
      int old = c[p];
      if (p > 0) {
        int e = _both.colored[p];
        int e1 = _both.colored[p-1];
        boolean split = (old != prevOld) ||
          viewColor(_dom, _dTmp, e) != viewColor(_dom, _dTmp, e1) ||
          viewColor(_ran, _rTmp, e) != viewColor(_ran, _rTmp, e1);
        c[p] = c[p-1] + (split ? 1 : 0);
      }
      prevOld = old;
    }
    _both.countColors();
  }

  private static int viewColor(Side side, int[] view, int elem) {
    int p = side.position(elem);
    if (p < 0) {
      return Integer.MIN_VALUE;
    }
    return view[p];
  }
} // RelLocalColoring
