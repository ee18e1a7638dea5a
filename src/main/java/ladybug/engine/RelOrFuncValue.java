package ladybug.engine;

import ladybug.parse.RelationType;
import ladybug.parse.ScalarType;

/**
 * A relation or function value.  values holds one entry per domain element;
 * RelationValue and FunctionValue encode it differently, but mapping(d)
 * gives both as a bit mask of range elements.
 */
public abstract class RelOrFuncValue extends Value {
  int[] values;
  int maxDomain;
  int maxRange;
  ScalarType domType;
  ScalarType ranType;

  /** an empty relation of domSize domain and ranSize range elements */
  RelOrFuncValue(RelationType ty, int domSize, int ranSize) {
    super(ty);
    domType = ty.domain();
    ranType = ty.range();
    maxDomain = domSize;
    maxRange = ranSize;
    values = new int[domSize];
  }

  public int domainMax() { return maxDomain; }
  public int rangeMax() { return maxRange; }
  public ScalarType domainType() { return domType; }
  public ScalarType rangeType() { return ranType; }

  //========= pairs ===========

  /** the range elements related to from, as a bit mask */
  public abstract int mapping(int from);
  public abstract boolean hasMapping(int from, int to);
  public abstract void addMapping(int from, int to);
  public abstract void removeMapping(int from, int to);
  public abstract boolean isMapped(int from);
  /** make the value empty, in place */
  public abstract void init();

  /** mapping(i), or 0 for an index past the domain */
  final int row(int i) {
    return (i < maxDomain) ? mapping(i) : 0;
  }

  //========= cardinalities ===========

  public abstract int card();
  public abstract void card(ScalarValue answer);
  public abstract int domCard();
  public abstract int ranCard();
  /** number of domain elements related to range element elem */
  public abstract int rdegree(int elem);
  /** number of range elements related to domain element elem */
  public abstract int ddegree(int elem);

  //========= properties ===========

  public abstract boolean isFunction();
  public abstract boolean isInjection();
  public abstract boolean isTotal();
  public abstract boolean isOnto();
  public abstract boolean isChain();

  //========= comparisons ===========

  public abstract boolean equals(RelOrFuncValue other);
  public abstract boolean contains(RelOrFuncValue other);
  public abstract boolean containsPlus(RelOrFuncValue other);

  //========= domain and range ===========

  public abstract void domain(SetValue answer);
  public abstract void range(SetValue answer);
  public abstract void image(SetValue val, SetValue answer);

} // RelOrFuncValue
