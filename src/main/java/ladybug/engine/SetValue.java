package ladybug.engine;

import ladybug.parse.ScalarType;
import ladybug.parse.SetType;

//* runtime field value (element of a set type).
//* limited to 32 bit integers.

public final class SetValue extends Value {
  /**
   * Bit i set means unadjusted element i is in the set. Only indices 0 to 31 fit, and Java masks
   * shift counts to 5 bits.
   */
  int value;
  int maxElem;

  //* used to "shift" values so that they start at 0
  int min;
  ScalarType _elemType;

  /* allocate an "empty" set value. */
  public SetValue(SetType ty, int max) {
    super(ty);
    _elemType = ty.elemType();
    min = _elemType.minValue(null);
    maxElem = max;
    init();
  }

  public SetValue(SetType ty, Scope scope) {
    // Capacity is the number of element values in the scope.
    this(ty, (int) ty.elemType().numValues(scope));
  }

  /**
   * Only the bits are copied; capacity and type come from this set.
   */
  public Value copy() {
    SetValue sv = new SetValue((SetType) getType(), maxElem);
    sv.value = value;
    return sv;
  }

  public ScalarType elemType() { return _elemType; }
  
  public int elemMax() { return maxElem; }
    
  public int card() {
    return Value.numbits(value, maxElem);
  }

  public void card(ScalarValue answer) {
    answer.setValue(Value.numbits(value, maxElem));
  }

  public boolean isEmpty() {
    return value==0;
  }

  /** maximum element (start counting at 0). */
  public int maxElem() { return Value.maxbit(value, maxElem); }

  /** minimum element (start counting at 0). */
  public int minElem() { return Value.minbit(value, maxElem); }

  /** return nth element of set (-1 means none) */
  public int nthElement(int n) {
    int i = 0;
    int mask = 1;
    int found = 0;
    while (i < maxElem) {
      if ((value & mask) != 0) {
        found++;
        if (found == n) return i;
      }
      i++;
      mask = mask << 1;
    }
    return -1;
  }

  /** nth element of set into val.  return true if found, false otherwise */
  public boolean nthElement(int n, ScalarValue val) {
    int i = 0;
    int mask = 1;
    int found = 0;
    while (i < maxElem) {
      if ((value & mask) != 0) {
        found++;
        if (found == n) {
          // Converts the bit index back to an adjusted value by adding min.
          val.setAdjValue(i + min);
          return true;
        }
      }
      i++;
      mask = mask << 1;
    }
    return false;
  }

  /** i an (unadjusted) element of the set */
  public boolean hasElement(int i) {
    return (value & (1 << i)) != 0;
  }

  /** val an (adjusted) element of the set */
  public boolean hasElement(ScalarValue val) {
    return (value & (1 << (val.getAdjValue() - min))) != 0;
  }

  /** add (unadjusted) element i to the set */
  public void addElement(int i) {
    value = value | (1 << i);
  }

  /** add (adjusted) element val to the set */
  public void addElement(ScalarValue val) {
    addElement(val.getAdjValue() - min);
  }

  /** remove (unadjusted) element i from the set */
  public void removeElement(int i) {
    value = value & (~ (1 << i));
  }

  /** remove (adjusted) element val from the set */
  public void removeElement(ScalarValue val) {
    removeElement(val.getAdjValue() - min);
  }

  public boolean equals(SetValue other) {
    return value == other.value;
  }

  public boolean equals(Value other) {
    if (other instanceof SetValue)
      return equals((SetValue) other);
    else return false;
  }

  public boolean overlaps(SetValue other) {
    return (value & other.value) != 0;
  }

  /** this set contains other set, using subset includes equality. */
  public boolean contains(SetValue other) {
    // True when other has no bit outside this. For example, this 0b101 and other 0b100 give ~0b101
    // & 0b100 = 0, so true.
    return (~ value & other.value) == 0;
  }

  /** this set strictly contains other set, using subset does not
   * include equality. */
  public boolean containsPlus(SetValue other){
    if( value != other.value )
      return ( ( ~ value & other.value ) == 0);
    return false;
  }


  /** union of this and other written to answer.  */
  public void union(SetValue other, SetValue answer) {
    answer.value = value | other.value;
  }

  /** intersect of this and other written to answer.  */
  public void intersect(SetValue other, SetValue answer) {
    answer.value = value & other.value;
  }

  /** this minus other written to answer.  */
  public void diff(SetValue other, SetValue answer) {
    answer.value = value & (~other.value);
  }

  /** make the set empty.  Do this in place */
  public void init() {
    value = 0;
  }

  public void init(SetValue sv) {
    value = sv.value;
  }

  /** set this to the full set (all elements).  Do this in place */
  public void fullSet() {
    // Sets the low maxElem bits. For example, maxElem 3 gives 0b111; 32 elements give every bit.
    value = (maxElem < 32) ? (1 << maxElem) - 1 : -1;
  }

  public void fullSet(int max) {
    // Includes element max itself. For example, max 2 gives 0b111; max 31 gives every bit.
    value = (max < 31) ? (1 << (max + 1)) - 1 : -1;
  }

  public String toString() {
    String s = "{ ";
    boolean first = true;
    int v = value;
    int i = 0;
    while (v != 0) {
      if ((v & 1) == 1) {
        if (first) first = false;
        else s = s + ", ";
        // Names come from the unadjusted bit index.
        s = s + _elemType.getElementName(i);
      }
      v = v >>> 1;
      i++;
    }
    return s + " }";
  }


  /** integer (32 bit) representing this set */
  public int bits() { return value; }

  /** set this to bits */
  public void setBits(int bits) { value = bits; }
      

  /** add bits to this value (in place). */
  public void addBits(int bits) {
    value = value | bits;
  }

}
