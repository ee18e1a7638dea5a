/*
 * Represents a finite partial function between two index ranges as an int array where values[i]
 * holds the target index plus one, and zero means i is unmapped. Queries, set-like operators,
 * restrictions and composition read this array. They either write a FunctionValue result directly
 * or build a relation through addMapping, switching to one-bit-per-target masks (mapping,
 * setMapping) when working with a general RelOrFuncValue. A function can also be read as a chain:
 * a path from a head that nothing maps to, through distinct elements, to a tail that maps to
 * itself. Chain results are cached in _isChain, _head and _tail, and addMapping, removeMapping and
 * init reset that cache to the forced flag.
 */
package ladybug.engine;

import ladybug.parse.ErrorReporter;
import ladybug.parse.RelationType;
import ladybug.parse.SetType;
import ladybug.parse.SourceLoc;
import ladybug.parse.Tree;

public final class FunctionValue extends RelOrFuncValue {
  
  /**
   * When chain is true the function is forced to read as a chain, and rset, a scratch set over the
   * range used to find the head, is allocated here; otherwise rset stays null until markChain or
   * supportChain runs.
   */
  public FunctionValue(RelationType ty, int domSize, int ranSize, boolean chain) {
    super(ty, domSize, ranSize);
    _isChain = chain;
    _forceChain = chain;
    if (chain) {
      rset = new SetValue(new SetType(ty.range()), ranSize);
      _head = -1; _tail = -1;
    }
  }
  public FunctionValue(RelationType ty, int domSize, int ranSize) {
    this(ty, domSize, ranSize, false);
  }
  
  public FunctionValue(RelationType ty, Scope scope) {
    // Sizes come from how many values each side's type has in the given scope.
    this(ty, (int)ty.domain().numValues(scope), (int)ty.range().numValues(scope));
  }
  
  /**
   * Entries are stored shifted by one so zero can mean unmapped; mapping 4 to 0 stores values[4] =
   * 1, and mapsTo on an unmapped element returns -1.
   */
  public boolean isMapped(int from) { return values[from] != 0; }
  public int mapsTo(int from) { return values[from] - 1; }
  public boolean hasMapping(int from, int to) { return values[from] == to + 1; }
  
  /**
   * Overwrites any earlier target, since a function keeps at most one per element, and drops a
   * cached chain result unless chain reading is forced.
   */
  public void addMapping(int from, int to) {
    values[from] = to + 1;
    _isChain = _forceChain;
  }
  public void removeMapping(int from, int to) {
    // Clears the entry only if it currently maps to to; a different existing mapping is left
    // alone.
    if (values[from] == to + 1)
      values[from] = 0;
    _isChain = _forceChain;
  }
  
  public boolean isFunction() { return true; }
  
  public boolean isInjection() {
    // Keeps one bit per range index already hit; meeting a set bit again means two elements share
    // a target, e.g. values {2, 0, 2} sets bit 1 at i = 0 and finds it again at i = 2.
    int bits = 0;
    for (int i = 0; i < maxDomain; i++) {
      if (values[i] != 0) {
        int bit = 1 << (values[i] - 1);
        if ((bits & bit) != 0)
          return false;
        bits |= bit;
      }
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
      if (values[i] != 0)
        bits |= 1 << (values[i] - 1);
    // Onto when all of the low maxRange bits are set: for maxRange 3 that is (1 << 3) - 1 = 7; at
    // 32 or more the full mask is -1.
    return bits == ((maxRange < 32) ? (1 << maxRange) - 1 : -1);
  }
  
  /**
   * _isChain caches a positive chain test; _forceChain makes the function read as a chain whatever
   * its contents, and is the value mutators restore _isChain to.
   */
  private boolean _isChain, _forceChain;
  /**
   * Cached chain ends as domain indices, -1 while not yet known.
   */
  private int _head, _tail;
  /**
   * Scratch set filled by range() during chain checks; null unless chain support was requested.
   */
  private SetValue rset;
  
  public boolean isChain() {
    // shortcut if already known to be a chain
    if (_isChain) return true;
    // A chain maps elements into its own index space, so both sides must have the same size.
    if (domainMax() != rangeMax()) return false;
    _isChain = false;
    _head = -1; _tail = -1;
    int numElems = 0;
    // rset now marks every element that something maps to; it must already be allocated, which
    // happens only in the chain constructor, markChain or supportChain.
    range(rset);
    if (rset.isEmpty()) {
      _isChain = true;
      return true;
    }
    for (int i = 0; i < domainMax(); i++) {
      // An unmapped element that is still a target would end the path without a self-mapped tail.
      if (values[i] == 0) {
        if (rset.hasElement(i))
          return false;
      }
      else {
        numElems++;
        if (values[i] == i + 1) {
          // a self-mapping
          if (_tail != -1) return false;
          _tail = i;
        }
        else if (!rset.hasElement(i)) {
          // A mapped element nothing points to starts the path; finding a second one means two
          // separate starts.
          if (_head != -1) return false;
          _head = i;
        }
      }
    }
    if (_tail == -1) return false;
    // With no separate head the only valid chain is a single self-mapped element, which is both
    // head and tail.
    if (_head == -1) {
      if (numElems != 1) return false;
      _head = _tail;
    }
    // Walking numElems - 1 steps from the head must land exactly on the tail; arriving early or
    // stepping to an unmapped element means some mapped elements lie off the path. For 0 -> 1, 1
    // -> 2, 2 -> 2 the walk visits 0, 1, 2 and ends on tail 2.
    int x = _head;
    for (int n = numElems; n > 1; n--) {
      if (x == _tail && n != 1)
        return false;
      if (values[x] == 0)
        return false;
      x = values[x] - 1;
    }
    if (x != _tail)
      return false;
    _isChain = true;
    return true;
  }
  
  /** Marks that this function should be interpreted as a chain
    */
  public void markChain() {
    _forceChain = true;
    _isChain = true;
    // Clears the cached ends so head and tail are recomputed by scanning; markHead and markTail
    // can set them directly instead.
    _head = -1; _tail = -1;
    if (rset == null)
      rset = new SetValue(new SetType(rangeType()), rangeMax());
  }
  
  public void markHead(int h) { _head = h; }
  public void markTail(int t) { _tail = t; }
  
  public void supportChain() {
    // Allocates the scratch set without forcing chain reading.
    if (rset == null)
      rset = new SetValue(new SetType(rangeType()), rangeMax());
  }
  
  public void head(ScalarValue answer) throws ValueError {
    answer.setValue(head());
  }
  
  public int head() throws ValueError {
    // Returns the cached head when known; otherwise it is the first mapped element that no element
    // maps to. A forced chain makes isChain return early without finding its ends, so this scan is
    // what locates them.
    if (!isChain())
      throw new ValueError("head applied to a non-chain");
    if (_head != -1)
      return _head;
    range(rset);
    if (rset.isEmpty())
      throw new ValueError("head applied to an empty chain");
    for (int i = 0; i < domainMax(); i++)
      if (values[i] != 0) {
        if (!rset.hasElement(i)) {
          _head = i;
          return i;
        }
      }
    // Reached when every mapped element is also a target.
    ErrorReporter.internalError(SourceLoc.noLoc,
      "Did not find the head of a chain");
    return -1; // never reached, hopefully
  }
  public void tail(ScalarValue answer) throws ValueError {
    answer.setValue(tail());
  }
  
  public int tail() throws ValueError {
    // The tail is the self-mapped element, scanned from the top; mapped elements with no
    // self-mapping are reported as an internal error, while a function with no mappings is an
    // empty chain.
    if (!isChain())
      throw new ValueError("tail applied to a non-chain");
    if (_tail != -1)
      return _tail;
    boolean any = false;
    for (int i = domainMax() - 1; i >= 0; i--)
      if (values[i] == i + 1) {
        _tail = i;
        return i;
      }
      else if (values[i] != 0)
        any = true;
    if (any)
      ErrorReporter.internalError(SourceLoc.noLoc,
        "Did not find the tail of a chain");
    throw new ValueError("tail applied to an empty chain");
  }
  
  //========= relational operators ===========
  
  public boolean equals(FunctionValue other) {
    // Compares stored entries directly; these equals overloads take Value types, so Object.equals
    // is not overridden by any of them.
    for (int i = 0; i < maxDomain; i++)
      if (values[i] != other.values[i])
        return false;
    return true;
  }
  public boolean equals(RelOrFuncValue other) {
    // Compares through masks so a relation with the same pairs counts as equal.
    for (int i = 0; i < maxDomain; i++)
      if (mapping(i) != other.mapping(i))
        return false;
    return true;
  }
  public boolean equals(Value other) {
    if (other instanceof RelOrFuncValue)
      return equals((RelOrFuncValue)other);
    return false;
  }
  public boolean contains(FunctionValue other) {
    // other is contained when each of its mappings matches ours; elements other leaves unmapped
    // impose nothing.
    for (int i = 0; i < maxDomain; i++)
      if ((other.values[i] != values[i]) && (other.values[i] != 0))
        return false;
    return true;
  }
  public boolean contains(RelOrFuncValue other) {
    // Mask subset test: any bit other has that ours lacks fails.
    for (int i = 0; i < maxDomain; i++)
      if ((~mapping(i) & other.mapping(i)) != 0)
        return false;
    return true;
  }
  public boolean containsPlus(FunctionValue other) {
    // Strict containment: as contains, but at least one element must differ, so equal functions
    // give false.
    boolean diff = false;
    for (int i = 0; i < maxDomain; i++)
      if (values[i] != other.values[i]) {
        diff = true;
        if (other.values[i] != 0)
          return false;
      }
    return diff;
  }
  public boolean containsPlus(RelOrFuncValue other) {
    boolean diff = false;
    for (int i = 0; i < maxDomain; i++) {
      int map = mapping(i);
      int omap = other.mapping(i);
      if (omap != map) {
        diff = true;
        if ((~map & omap) != 0)
          return false;
      }
    }
    return diff;
  }
  
  // cardinalities
  public int card() {
    int c = 0;
    for (int i = 0; i < maxDomain; i++)
      if (values[i] != 0) c++;
    return c;
  }
  public void card(ScalarValue answer) {
    answer.setValue(card());
  }
  public int domCard() {
    // Equals card, since each mapped element has exactly one target.
    int c = 0;
    for (int i = 0; i < maxDomain; i++)
      if (values[i] != 0) c++;
    return c;
  }
  public void domCard(ScalarValue answer) {
    answer.setValue(domCard());
  }
  public int ranCard() {
    int r = 0;
    // Targets are gathered in a mask so duplicates count once: 0 -> 1, 1 -> 1, 2 -> 0 gives mask 3
    // and a range cardinality of 2.
    for (int i = 0; i < maxDomain; i++)
      if (values[i] != 0)
        r |= 1 << (values[i] - 1);
    return numbits(r);
  }
  public void ranCard(ScalarValue answer) {
    answer.setValue(ranCard());
  }
  
  // relational properties
  public int rdegree(int elem) {
    int n = 0;
    // Indices outside the range have degree 0.
    if ((elem >= 0) && (elem < maxRange)) {
      for (int i = 0; i < maxDomain; i++)
        if (values[i] == elem + 1)
          n++;
    }
    return n;
  }
  public int ddegree(int elem) {
    // A function gives each element a domain degree of 0 or 1.
    if ((elem >= 0) && (elem < maxDomain)) {
      if (isMapped(elem))
        return 1;
      else
        return 0;
    }
    return 0;
  }
  
  public void closure(RelationValue answer) {
    answer.init();
    // Follows each element's path and adds every element reached as a pair from the start; a
    // target index is reused as a domain index. Meeting a pair already present stops the walk,
    // which ends cycles. For 0 -> 1, 1 -> 2 the start 0 adds (0,1) and (0,2), then stops at
    // unmapped 2.
    for (int i = 0; i < maxDomain; i++)
      for (int j = values[i]; j != 0; j = values[j])
      {
        // Turns the stored target into its index; the loop update then reads that element's own
        // stored entry.
        j--;
        if (answer.hasMapping(i, j))
          break;
        answer.addMapping(i, j);
      }
  }

  public void transpose(RelationValue answer) {
    answer.init();
    // Reverses each pair; several sources may land in one row of answer.
    for (int i = 0; i < maxDomain; i++) {
      int j = values[i];
      if (j != 0)
        answer.addMapping(j - 1, i);
    }
  }
  
  public void transpose(FunctionValue answer) throws ValueError {
    answer.init();
    for (int i = 0; i < maxDomain; i++) {
      int j = values[i];
      if (j != 0) {
        // Two elements sharing a target cannot be inverted into a function; entries written before
        // the throw stay in answer.
        if (answer.values[j - 1] != 0)
          throw new ValueError("Duplicate mappings for value in FunctionValue.transpose");
        answer.values[j - 1] = i + 1;
      }
    }
  }
  
  //========= operators combining with functions ===========
  
  public void override(FunctionValue other, FunctionValue answer) {
    // other wins wherever it maps; every entry of answer is written, so no init is needed.
    for  (int i = 0; i < maxDomain; i++)
      if (other.values[i] == 0)
        answer.values[i] = values[i];
      else
        answer.values[i] = other.values[i];
  }
  
  //========= operators combining with relations ===========
  
  public void override(RelationValue other, RelationValue answer) {
    answer.init();
    // For elements other maps, its stored row is copied as is; the rest keep our single pair.
    for  (int i = 0; i < maxDomain; i++)
      if (other.isMapped(i))
        answer.values[i] = other.values[i];
      else if (values[i] != 0)
        answer.addMapping(i, values[i] - 1);
  }
  
  //========= operators combining with rel/func ===========

  public void override(RelOrFuncValue other, RelOrFuncValue answer) {
    answer.init();
    for  (int i = 0; i < maxDomain; i++)
      if (other.values[i] != 0)
        for (int j = 0; j < maxRange; j++)
        { if  (other.hasMapping(i,j)) answer.addMapping(i,j); }
      else if (values[i] != 0)
        answer.addMapping(i, values[i] - 1);
  }

  public void compose(FunctionValue other, FunctionValue answer) {
    answer.init();
    // answer(i) = other(this(i)), applying this function first: this 0 -> 2 and other 2 -> 1 give
    // 0 -> 1; i stays unmapped if either step is.
    for (int i = 0; i < maxDomain; i++) {
      int j = values[i];
      if (j != 0) {
        int k = other.values[j - 1];
        if (k != 0)
          answer.addMapping(i, k - 1);
      }
    }
  }

  public void compose(RelationValue other, RelationValue answer) {
    answer.init();
    for (int i = 0; i < maxDomain; i++) {
      int j = values[i];
      if (j != 0) {
        // Takes other's whole row mask for the intermediate element and stores it for i.
        int maps = other.mapping(j - 1);
        if (maps != 0)
          answer.setMapping(i, maps);
      }
    }
  }
  public void compose(RelOrFuncValue other, RelOrFuncValue answer) {
    answer.init();
    for (int i =0; i < maxDomain; i++) {
      int j = values[i];
      if (j != 0)
        for (int k = 0; k< other.maxRange; k++)
          if (other.hasMapping(j - 1,k)) answer.addMapping(i,k);
    }
  }

  //========= union/intersect/difference ===========

  public void union(FunctionValue other, FunctionValue answer) throws ValueError {
    // Throws when the two sides map i to different values. Entries before i are already written
    // to answer when that happens.
    for (int i = 0; i < maxDomain; i++)
      if (values[i] != 0)
        if (other.values[i] != 0 && other.values[i] != values[i])
          throw new ValueError("Multiple mappings in FunctionValue.union");
        else 
          answer.values[i] = values[i];
      else
        answer.values[i] = other.values[i];
  }
  
  public void union(FunctionValue other, RelationValue answer) {
    answer.init();
    // Pairs from both sides are added, so an element may receive two targets.
    for (int i = 0; i < maxDomain; i++) {
      if (values[i] != 0)
        answer.addMapping(i, values[i] - 1);
      if (other.values[i] != 0)
        answer.addMapping(i, other.values[i] - 1);
    }
  }
  
  public void union(RelOrFuncValue other, RelationValue answer) {
    answer.init();
    for (int i = 0; i < maxDomain; i++)
    { if (values[i]!= 0)  
        answer.addMapping(i,values[i] - 1);
      for (int j = 0; j < maxRange; j++)
        if (other.hasMapping(i,j)) answer.addMapping(i,j);
    }
  }
  
  public void intersect(FunctionValue other, FunctionValue answer) {
    // Keeps an entry only where both store the same value; two unmapped entries also give zero.
    for (int i = 0; i < maxDomain; i++)
      if (values[i] == other.values[i])
        answer.values[i] = values[i];
      else
        answer.values[i] = 0;
  }
  public void intersect(RelationValue other, FunctionValue answer) {
    for (int i = 0; i < maxDomain; i++)
      if ((values[i] != 0) && other.hasMapping(i, values[i] - 1))
        answer.values[i] = values[i];
      else
        answer.values[i] = 0;
  }
  public void intersect(RelOrFuncValue other, RelOrFuncValue answer) {
    answer.init();
    for (int i = 0; i < maxDomain; i++)
      if ((values[i] != 0) && other.hasMapping(i,values[i] - 1))
        answer.addMapping(i,values[i] - 1);
  }

  public void diff(FunctionValue other, FunctionValue answer) {
    // Drops entries equal in both; where ours is unmapped the result stays zero whatever other
    // holds.
    for (int i = 0; i < maxDomain; i++)
      if (values[i] == other.values[i])
        answer.values[i] = 0;
      else
        answer.values[i] = values[i];
  }
  public void diff(RelationValue other, FunctionValue answer) {
    for (int i = 0; i < maxDomain; i++)
      if ((values[i] != 0) && other.hasMapping(i, values[i] - 1))
        answer.values[i] = 0;
      else
        answer.values[i] = values[i];
  }
  public void diff(RelOrFuncValue other, RelOrFuncValue answer) {
    answer.init();
    for (int i = 0; i < maxDomain; i++)
      if ((values[i] != 0) && !other.hasMapping(i,values[i] - 1))
        answer.addMapping(i,values[i] - 1);
  }

  //========= domain and range restrictions ===========

  public void domRestr(SetValue restr, FunctionValue answer) {
    // Keeps pairs whose source is in restr, writing every entry of answer.
    for (int i = 0; i < maxDomain; i++)
      if ((values[i] != 0) && restr.hasElement(i))
        answer.values[i] = values[i];
      else
        answer.values[i] = 0;
  }
  public void domRestr(SetValue restr, RelOrFuncValue answer) {
    answer.init();
    for (int i = 0; i < maxDomain; i++)
      if ((values[i] != 0) && restr.hasElement(i))
        answer.addMapping(i, values[i] - 1);
  }

  public void negDomRestr(SetValue restr, FunctionValue answer) {
    for (int i = 0; i < maxDomain; i++)
      if ((values[i] != 0) && !restr.hasElement(i))
        answer.values[i] = values[i];
      else
        answer.values[i] = 0;
  }
  public void negDomRestr(SetValue restr, RelOrFuncValue answer) {
    answer.init();
    for (int i = 0; i < maxDomain; i++)
      if ((values[i] != 0) && !restr.hasElement(i))
        answer.addMapping(i, values[i] - 1);
  }

  public void ranRestr(SetValue restr, FunctionValue answer) {
    // Tests the target index, not the source, against restr.
    for (int i = 0; i < maxDomain; i++)
      if ((values[i] != 0) && restr.hasElement(values[i] - 1))
        answer.values[i] = values[i];
      else
        answer.values[i] = 0;
  }
  public void ranRestr(SetValue restr, RelOrFuncValue answer) {
    answer.init();
    for (int i = 0; i < maxDomain; i++)
      if ((values[i] != 0) && restr.hasElement(values[i] - 1))
        answer.addMapping(i, values[i] - 1);
  }

  public void negRanRestr(SetValue restr, FunctionValue answer) {
    for (int i = 0; i < maxDomain; i++)
      if ((values[i] != 0) && !restr.hasElement(values[i] - 1))
        answer.values[i] = values[i];
      else
        answer.values[i] = 0;
  }
  public void negRanRestr(SetValue restr, RelOrFuncValue answer) {
    answer.init();
    for (int i = 0; i < maxDomain; i++)
      if ((values[i] != 0) && !restr.hasElement(values[i] - 1))
        answer.addMapping(i, values[i] - 1);
  }

  //========= domain, range, image, etc ===========
  
  public void domain(SetValue answer) {
    answer.init();
    for (int i = 0; i < maxDomain; i++)
      if (values[i] != 0)
        answer.addElement(i);
  }
  
  public void range(SetValue answer) {
    answer.init();
    // A target hit by several elements is added once, as answer is a set.
    for (int i = 0; i < maxDomain; i++)
      if (values[i] != 0)
        answer.addElement(values[i] - 1);
  }
  
  public void image(SetValue val, SetValue answer) {
    // Targets of val's elements are gathered in a mask and stored at once with setBits.
    int bits = 0;
    for (int i = 0; i < maxDomain; i++)
      if ((values[i] != 0) && val.hasElement(i))
        bits |= 1 << (values[i] - 1);
    answer.setBits(bits);
  }
  
  /**
   * Throws instead of returning a value for an unmapped argument, or one outside the domain. val
   * is placed in the domain by its real value, since its own range may start elsewhere (m : 3..4
   * for 2..4).
   */
  public void apply(ScalarValue val, ScalarValue answer) throws ValueError {
    // Subtracts the domain minimum to get an array index: with minimum 2, an adjusted value of 3
    // reads values[1]. answer receives the 0-based target index.
    int i = val.getAdjValue() - domType.minValue(null);
    if (i < 0 || i >= maxDomain || values[i] == 0)
      throw new ValueError("No value mapped in FunctionValue.apply");
    answer.setValue(values[i] - 1);
  }
  
  public int mapping(int from) {
    // Single-bit mask of the target, the row form used for relations: a stored 3 gives 1 << 2 = 4.
    if (values[from] == 0) return 0;
    return 1 << (values[from] - 1);
  }
  
  /**
   * Accepts only masks with one bit below maxRange. Scanning from the low bit, the first set bit
   * must be the only one left: bits 4 stores 3, while bits 6 finds bit 1 with bit 2 still set and
   * throws.
   */
  public void setMapping(int from, int bits) throws ValueError {
    if (bits == 0)
      values[from] = 0;
    else {
      for (int i = 0; i < maxRange; i++) {
        if ((bits & 0x01) == 1)
          if ((bits & ~0x01) != 0)
            throw new ValueError(
              "Multiple values mapped in FunctionValue.setMapping");
          else {
            values[from] = i + 1;
            return;
          }
        bits >>= 1;
      }
      throw new ValueError("Expected a value in FunctionValue.setMapping");
    }
      
  }
  
  //========== common methods ==========
  public void init() {
    for (int i = 0; i < maxDomain; i++)
      values[i] = 0;
    // Restores the chain cache to the forced flag and forgets both ends.
    _isChain = _forceChain;
    _head = -1; _tail = -1;
  }

  public Value copy() {
    // Built with the same sizes and forced flag, which allocates rset when forced; entries and
    // cached chain state are then copied, and the copy gets its own rset whenever the original has
    // one.
    FunctionValue fv = new FunctionValue((RelationType)getType(), maxDomain, maxRange, _forceChain);
    for (int i = 0; i < maxDomain; i++)
      fv.values[i] = values[i];
    fv._isChain = _isChain;
    fv._forceChain = _forceChain;
    fv._head = _head;
    fv._tail = _tail;
    if (rset != null)
      fv.supportChain();
    return fv;
  }
  
  public String toString() {
    // Forced chains print as < a, b, c >, walking from the head until the self-mapped tail; when
    // head throws only < > is printed.
    if (_forceChain) {
      String s = "< ";
      try {
        int i = head();
        s += domType.getElementName(i);
        while (values[i] != i + 1)
        {
          i = values[i] - 1;
          s += ", " + domType.getElementName(i);
        }
        s += " ";
      }
      catch (ValueError e) {
        
      }
      s += ">";
      return s;
    }
    else {
      String s = "{ ";
      boolean first = true;
      // Other functions print as { a -> x, ... }, with Tree.linesep between pairs and names taken
      // from the domain and range types.
      for (int j = 0; j < maxDomain; j++)
        if (values[j] != 0) {
          if (first) first = false;
          else s += "," + Tree.linesep() + " ";
          s += domType.getElementName(j) + " -> " +
              ranType.getElementName(values[j] - 1);
        }
      return s + " }";
    }
  }
  
}
