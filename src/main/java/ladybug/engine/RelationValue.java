package ladybug.engine;

import ladybug.parse.RelationType;
import ladybug.parse.Tree;

/**
 * A relation between domSize domain elements and ranSize range elements.
 * values[d] is the bit mask of the range elements related to d, range element
 * k at bit k.  For example, values[2] == 0b101 means 2 is related to 0 and 2.
 * The operations write their result into the answer argument; the row by row
 * ones also work when the answer is one of the operands.
 */
public final class RelationValue extends RelOrFuncValue {

  /** scratch function for head, tail and isChain, allocated on first use */
  private FunctionValue _chain;

  public RelationValue(RelationType ty, int domSize, int ranSize) {
    super(ty, domSize, ranSize);
  }

  public RelationValue(RelationType ty, Scope scope) {
    this(ty, (int)ty.domain().numValues(scope), (int)ty.range().numValues(scope));
  }

  /** mask of all range elements */
  private int fullRange() {
    if (maxRange >= 32) return -1;
    return (1 << maxRange) - 1;
  }

  //========= pairs ===========

  public int mapping(int from) { return values[from]; }

  /** replace the row of from by the mask bits (0 clears it) */
  public void setMapping(int from, int bits) { values[from] = bits; }

  public boolean isMapped(int from) { return values[from] != 0; }

  public boolean hasMapping(int from, int to) {
    return (values[from] & (1 << to)) != 0;
  }

  public void addMapping(int from, int to) {
    values[from] |= 1 << to;
  }

  public void removeMapping(int from, int to) {
    values[from] &= ~(1 << to);
  }

  public void init() {
    for (int i = 0; i < maxDomain; i++)
      values[i] = 0;
  }

  //========= cardinalities and degrees ===========

  public int card() {
    int c = 0;
    for (int i = 0; i < maxDomain; i++)
      c += numbits(values[i]);
    return c;
  }
  public void card(ScalarValue answer) {
    answer.setValue(card());
  }
  public int domCard() {
    int c = 0;
    for (int i = 0; i < maxDomain; i++)
      if (values[i] != 0) c++;
    return c;
  }
  public int ranCard() {
    int r = 0;
    for (int i = 0; i < maxDomain; i++)
      r |= values[i];
    return numbits(r);
  }
  public int rdegree(int elem) {
    int n = 0;
    if ((elem >= 0) && (elem < maxRange)) {
      int bit = 1 << elem;
      for (int i = 0; i < maxDomain; i++)
        if ((values[i] & bit) != 0)
          n++;
    }
    return n;
  }
  public int ddegree(int elem) {
    if ((elem >= 0) && (elem < maxDomain))
      return numbits(values[elem]);
    return 0;
  }

  //========= relational properties ===========

  /** every domain element related to at most one range element */
  public boolean isFunction() {
    for (int i = 0; i < maxDomain; i++)
      // A row with more than one bit keeps a bit after its lowest one is cleared.
      if ((values[i] & (values[i] - 1)) != 0)
        return false;
    return true;
  }
  /** no range element related to two domain elements */
  public boolean isInjection() {
    int bits = 0;
    for (int i = 0; i < maxDomain; i++) {
      if ((bits & values[i]) != 0)
        return false;
      bits |= values[i];
    }
    return true;
  }
  public boolean isTotal() {
    for (int i = 0; i < maxDomain; i++)
      if (values[i] == 0) return false;
    return true;
  }
  public boolean isOnto() {
    int bits = 0;
    for (int i = 0; i < maxDomain; i++)
      bits |= values[i];
    return bits == fullRange();
  }

  /**
   * A chain is a function whose pairs link its elements from a head to a
   * tail that maps to itself, as for FunctionValue.isChain.
   */
  public boolean isChain() {
    if (!isFunction())
      return false;
    try {
      return toChain().isChain();
    }
    catch (ValueError e) {
      return false;
    }
  }

  /**
   * Copies this relation into the scratch function. The relation must be
   * a function, or setMapping throws.
   */
  private FunctionValue toChain() throws ValueError {
    if (_chain == null) {
      _chain = new FunctionValue((RelationType) getType(), maxDomain, maxRange);
      _chain.supportChain();
    }
    funcCast(_chain);
    return _chain;
  }

  //========= comparisons ===========

  public boolean equals(RelOrFuncValue other) {
    for (int i = 0; i < maxDomain; i++)
      if (values[i] != other.mapping(i))
        return false;
    return true;
  }
  public boolean equals(Value other) {
    if (other instanceof RelOrFuncValue)
      return equals((RelOrFuncValue)other);
    return false;
  }
  /** every pair of other is also in this */
  public boolean contains(RelOrFuncValue other) {
    for (int i = 0; i < maxDomain; i++)
      if ((~values[i] & other.mapping(i)) != 0)
        return false;
    return true;
  }
  /** every pair of other is also in this, and this has at least one more */
  public boolean containsPlus(RelOrFuncValue other) {
    boolean diff = false;
    for (int i = 0; i < maxDomain; i++) {
      int omap = other.mapping(i);
      if (omap != values[i]) {
        diff = true;
        if ((~values[i] & omap) != 0)
          return false;
      }
    }
    return diff;
  }

  //========= operators combining with functions ===========

  /**
   * The inverse relation as a function. Fails when a range element is
   * related to two domain elements.
   */
  public void transpose(FunctionValue answer) throws ValueError {
    answer.init();
    for (int i = 0; i < maxDomain; i++) {
      int row = values[i];
      for (int j = 0; row != 0; j++, row >>>= 1)
        if ((row & 1) != 0) {
          if (answer.isMapped(j))
            throw new ValueError("Duplicate mappings for value in RelationValue.transpose");
          answer.addMapping(j, i);
        }
    }
  }

  /**
   * Converts to a function. Fails when a domain element is related to more
   * than one range element.
   */
  public void funcCast(FunctionValue answer) throws ValueError {
    answer.init();
    for (int i = 0; i < maxDomain; i++)
      answer.setMapping(i, values[i]);
  }

  //========= operators combining with relations ===========
  // compose, union, diff and override also take a function as other

  /** this ; other: row i is the union of the rows of other for each j in row i */
  public void compose(RelOrFuncValue other, RelationValue answer) {
    int[] result = (answer == this || answer == other) ?
      new int[answer.maxDomain] : answer.values;
    for (int i = 0; i < answer.maxDomain; i++) {
      int bits = 0;
      if (i < maxDomain) {
        int row = values[i];
        for (int j = 0; row != 0; j++, row >>>= 1)
          if ((row & 1) != 0 && j < other.maxDomain)
            bits |= other.mapping(j);
      }
      result[i] = bits;
    }
    if (result != answer.values)
      System.arraycopy(result, 0, answer.values, 0, answer.maxDomain);
  }

  public void union(RelOrFuncValue other, RelationValue answer) {
    for (int i = 0; i < answer.maxDomain; i++)
      answer.values[i] = row(i) | other.row(i);
  }

  public void intersect(RelationValue other, RelationValue answer) {
    for (int i = 0; i < answer.maxDomain; i++)
      answer.values[i] = row(i) & other.row(i);
  }

  public void diff(RelOrFuncValue other, RelationValue answer) {
    for (int i = 0; i < answer.maxDomain; i++)
      answer.values[i] = row(i) & ~other.row(i);
  }

  /** a non-empty row of other replaces the row of this */
  public void override(RelOrFuncValue other, RelationValue answer) {
    for (int i = 0; i < answer.maxDomain; i++) {
      int omap = other.row(i);
      answer.values[i] = (omap != 0) ? omap : row(i);
    }
  }

  /** the inverse relation; answer has one row per range element of this */
  public void transpose(RelationValue answer) {
    int[] result = (answer == this) ? new int[answer.maxDomain] : answer.values;
    for (int j = 0; j < answer.maxDomain; j++)
      result[j] = 0;
    for (int i = 0; i < maxDomain; i++) {
      int row = values[i];
      for (int j = 0; row != 0; j++, row >>>= 1)
        if ((row & 1) != 0 && j < answer.maxDomain)
          result[j] |= 1 << i;
    }
    if (result != answer.values)
      System.arraycopy(result, 0, answer.values, 0, answer.maxDomain);
  }

  /**
   * Transitive closure. Domain and range are the same type. For each k in
   * turn, every row holding k takes in the row of k, so 0->1, 1->2 also
   * gives 0->2.
   */
  public void closure(RelationValue answer) {
    for (int i = 0; i < answer.maxDomain; i++)
      answer.values[i] = row(i);
    int n = Math.min(answer.maxDomain, maxRange);
    for (int k = 0; k < n; k++) {
      int bit = 1 << k;
      int rowk = answer.values[k];
      for (int i = 0; i < answer.maxDomain; i++)
        if ((answer.values[i] & bit) != 0)
          answer.values[i] |= rowk;
    }
  }

  /** reflexive transitive closure: the closure plus every element related to itself */
  public void reflClosure(RelationValue answer) {
    closure(answer);
    int n = Math.min(answer.maxDomain, maxRange);
    for (int i = 0; i < n; i++)
      answer.values[i] |= 1 << i;
  }

  //========= domain and range restrictions ===========

  public void domRestr(SetValue restr, RelationValue answer) {
    for (int i = 0; i < answer.maxDomain; i++)
      answer.values[i] = restr.hasElement(i) ? row(i) : 0;
  }

  public void negDomRestr(SetValue restr, RelationValue answer) {
    for (int i = 0; i < answer.maxDomain; i++)
      answer.values[i] = restr.hasElement(i) ? 0 : row(i);
  }

  public void ranRestr(SetValue restr, RelationValue answer) {
    int bits = restr.bits();
    for (int i = 0; i < answer.maxDomain; i++)
      answer.values[i] = row(i) & bits;
  }

  public void negRanRestr(SetValue restr, RelationValue answer) {
    int bits = restr.bits();
    for (int i = 0; i < answer.maxDomain; i++)
      answer.values[i] = row(i) & ~bits;
  }

  //========= domain, range, image, etc ===========

  public void domain(SetValue answer) {
    int bits = 0;
    for (int i = 0; i < maxDomain; i++)
      if (values[i] != 0)
        bits |= 1 << i;
    answer.setBits(bits);
  }

  public void range(SetValue answer) {
    int bits = 0;
    for (int i = 0; i < maxDomain; i++)
      bits |= values[i];
    answer.setBits(bits);
  }

  /** the range elements related to some element of val */
  public void image(SetValue val, SetValue answer) {
    int bits = 0;
    for (int i = 0; i < maxDomain; i++)
      if (val.hasElement(i))
        bits |= values[i];
    answer.setBits(bits);
  }

  /**
   * The range element related to val. Fails when there is none or more
   * than one. val is placed in the domain by its real value, as in FunctionValue.apply.
   */
  public void apply(ScalarValue val, ScalarValue answer) throws ValueError {
    int i = val.getAdjValue() - domType.minValue(null);
    int row = (i >= 0 && i < maxDomain) ? values[i] : 0;
    if (row == 0)
      throw new ValueError("No value mapped in RelationValue.apply");
    if ((row & (row - 1)) != 0)
      throw new ValueError("Multiple values mapped in RelationValue.apply");
    answer.setValue(minbit(row, 32));
  }

  /** first element of a chain held as a relation */
  public void head(ScalarValue answer) throws ValueError {
    if (!isFunction())
      throw new ValueError("head applied to a non-chain");
    toChain().head(answer);
  }

  /** last element of a chain held as a relation */
  public void tail(ScalarValue answer) throws ValueError {
    if (!isFunction())
      throw new ValueError("tail applied to a non-chain");
    toChain().tail(answer);
  }

  //========== common methods ==========

  public Value copy() {
    RelationValue rv = new RelationValue((RelationType)getType(), maxDomain, maxRange);
    for (int i = 0; i < maxDomain; i++)
      rv.values[i] = values[i];
    return rv;
  }

  /** one "d -> r" pair per line, in domain and then range order */
  public String toString() {
    String s = "{ ";
    boolean first = true;
    for (int i = 0; i < maxDomain; i++) {
      int row = values[i];
      for (int j = 0; row != 0; j++, row >>>= 1)
        if ((row & 1) != 0) {
          if (first) first = false;
          else s += "," + Tree.linesep() + " ";
          s += domType.getElementName(i) + " -> " + ranType.getElementName(j);
        }
    }
    return s + " }";
  }

} // RelationValue
