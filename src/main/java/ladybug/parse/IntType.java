package ladybug.parse;

import ladybug.engine.Scope;
import ladybug.engine.SetValue;

/** Mathematical integers represented as a contiguous range of ints.
*/
public final class IntType extends ScalarType {
    public IntType(int minValue, int maxValue) {
	max = maxValue;
	min = minValue;
	maxScope = null;
	// Each instance takes the next serial number, which getName uses to print names like Int0,
	// Int1.
	intType = numIntTypes++;
	sameAs = null;
    }

    /** range of ints from 0 up to the number of values of maxgt. */
    public IntType(ScalarType maxgt) {
	// The max field stays at Integer.MAX_VALUE here; maxValue reads the bound from maxgt's value
	// count instead.
	maxScope = maxgt;
	max = Integer.MAX_VALUE;
	min = 0;
	intType = numIntTypes++;
	sameAs = null;
    }

    public IntType() {
	max = Integer.MAX_VALUE;
	min = Integer.MIN_VALUE;
	maxScope = null;
	intType = numIntTypes++;
	sameAs = null;
    }

    public boolean usesType(Type ty) {
	if (ty instanceof IntType)
	    return true;
	return false;
    }

    public boolean isIntType() {
	return true;
    }

    public int getTypeClass() {
	return 4;
    }

    public int minValue(Scope s) {
	return min;
    }

    public int maxValue(Scope s) {
	if (maxScope != null)
	    return (int) maxScope.numValues(s);
	else
	    return max;
    }

    /**
     * Returns null when the stored bounds span more than 32 values: 0..31 yields a full set, 0..32
     * yields null. It reads the fields, not maxValue, so a type built from a ScalarType always
     * gets null.
     */
    public SetValue universe(Scope s) {
	// long arithmetic so that wide ranges do not overflow
	if (((long)max-min) >= 32)
	    return null;
	SetValue univ = new SetValue(new SetType(this), s);
	univ.fullSet();
	return univ;
    }

    public long numValues(Scope s) {
	// Bounds are inclusive: min 2 and max 5 give 4 values. The long arithmetic does not overflow
	// on unbounded ranges.
	return (long)maxValue(s) - minValue(s) + 1;
    }

    /** unify two integer types. The result of this operation is that
     * all subsequent calls to baseType() on either object will return
     * the same canonical base type.
     */
    public void unify(ScalarType other) {
	// other must be an IntType, else the cast throws ClassCastException. Linking the roots, not
	// the objects themselves, keeps every type already merged into either side in one chain.
	IntType iother = (IntType)other;
	if (baseType() == iother.baseType())
	    return;		// already unified

	// Make all references to the other also reference
	// the same type as us.
	iother.baseType().sameAs = baseType();
    }

    public String getElementName(int i) {
	// i is an offset from min: with min -2, index 3 prints "1".
	return String.valueOf(i+min);
    }

    public String getName() {
	// A unified type prints under its base type's name.
	if (sameAs != null)
	    return sameAs.getName();
	else
	    return "Int" + String.valueOf(intType);
    }

    public String toString() {
	if (maxScope != null)
	    return getName() + "=" + String.valueOf(min) + "..#" + maxScope.getName();
	if (min == Integer.MIN_VALUE)
	    if (max == Integer.MAX_VALUE)
		return getName();
	    else
		return getName() + "=" + ".." + String.valueOf(max);
	if (max == Integer.MAX_VALUE)
	    if (min == 0)
		return getName() + "=" + "Nat";
	    else
		return getName() + "=" + String.valueOf(min) + "..";
	return getName() + "=" + String.valueOf(min) + ".." + String.valueOf(max);
    }

    public boolean equiv(Type other) {
	// Any two integer types are equivalent, whatever their bounds.
	return other instanceof IntType;
    }

    public boolean includes(Type other) {
	if (!(other instanceof IntType))
	    return false;
	IntType iother = (IntType)other;
	// Compares the stored fields only, so a bound taken from maxScope is not consulted.
	return (iother.max <= max && iother.min >= min);
    }

    /** return base type if other object is an IntType, and null otherwise */
    public ScalarType common(ScalarType other) {
	if (other.isIntType())
	    return baseType();
	else
	    return null;
    }

    private IntType baseType() {
	// Follows the sameAs chain to its end; the root is the only type in a unified group whose
	// sameAs is null.
	if (sameAs == null)
	    return this;
	else
	    return sameAs.baseType();
    }

    private int max, min;
    private int intType;
    private static int numIntTypes = 0;
    private ScalarType maxScope;
    private IntType sameAs;
}
