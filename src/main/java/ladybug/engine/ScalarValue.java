package ladybug.engine;

import ladybug.parse.ScalarType;

//* field value (element of a scalar type).
//*  values of this type are allocated only by initially allocating a value
//*  of the correct size and then setting its value in place.

public final class ScalarValue extends Value {
  /**
   * Stored shifted so the first element is 0; getAdjValue adds min back. For example, with min 3
   * the adjusted value 5 is stored as 2.
   */
  private int value;
  // min is used to "shift" values so that they start at 0
  private int min;
  
  public ScalarValue(ScalarType ty, Scope scope, int val) {
    super(ty);
    min = ty.minValue(scope);
    setValue(val);
  }
  //for creating an initial allocation at new.  Value is 0.
  
  public ScalarValue(ScalarType ty, Scope scope) {
    super(ty);
    min = ty.minValue(scope);
    setValue(0);
  }

  /**
   * With no scope, min is 0, so adjusted and unadjusted values are the same.
   */
  public ScalarValue(ScalarType ty, int val) {
    super(ty);
    min = 0;
    setValue(val);
  }

  /**
   * Lets copy keep the shift without needing a Scope.
   */
  private ScalarValue(ScalarType ty, int val, int mn) {
    super(ty);
    min = mn;
    setValue(val);
  }

  //* the "unadjusted" value
  public int getValue() { return value; }
  
  //* "adjusted" to a real value.
  public int getAdjValue() { return value+min; }

  public void setValue(int val) { value = val; }
  public void setAdjValue(int val) { value = val-min; }
  
  public boolean equals(ScalarValue other) {
    return getAdjValue()==other.getAdjValue();
  }

  public boolean equals(Value other) {
    if (other instanceof ScalarValue)
      return equals((ScalarValue) other);
    else return false;
  }

  public boolean lessThan(ScalarValue other) {
    return getAdjValue() < other.getAdjValue();
  }

  public boolean lessEqual(ScalarValue other) {
    return getAdjValue() <= other.getAdjValue();
  }

  /**
   * plus and minus work on real (adjusted) values, so the operands and the answer may have
   * different minimums.
   */
  public void plus(ScalarValue other, ScalarValue answer) {
    answer.setAdjValue(getAdjValue() + other.getAdjValue());
  }

  public void minus(ScalarValue other, ScalarValue answer) {
    answer.setAdjValue(getAdjValue() - other.getAdjValue());
  }

  public Value copy() {
    return new ScalarValue((ScalarType) getType(),
                           value,
                           min);
  }

  public String toString() {
    return ((ScalarType) getType()).getElementName(getValue());
  }

}
