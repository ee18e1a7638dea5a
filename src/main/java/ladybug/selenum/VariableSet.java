package ladybug.selenum;

import ladybug.engine.EnumVars;
import ladybug.parse.VarEnumeration;
import ladybug.parse.Variable;
import ladybug.parse.VariableList;

/**
 * a class that packs a set of Variables into the bits of an integer. 
 * This class is used to compute variables that are reachable from
 * some given Formula, and to update such computations
 *
 */
public class VariableSet {
	private EnumVars enums;
	/**
	 * Bit i is set when the variable at position i of enums is a member. univ() needs numVars
	 * below 32, because 1<<32 wraps to 1 in Java and would give an empty set.
	 */
	private int vset;

	/**
	 * constructs an instance holding the union of the variable sets
	 * of all the given variables
	 *
	 */
	public VariableSet(ExecEnv env, VariableList vars) {
		this(env);
		VarEnumeration e;
		Variable v;

		for (e = vars.elements(); e.hasMoreElements(); ) {
			v = e.nextVar();
			// The result is the union of the sets that env.varSet gives for each listed variable.
			unionInPlace(env.varSet(v));
		}
	}
	/**
 	 * constructs an instance with no variables, but which has
	 * a set of variables to refer to
	 *
	 */
	public VariableSet(ExecEnv env) {
		enums = env.getEnumVars();
		vset = 0;
	}

	/**
	 * constructs an instance with a specific set of variables
	 * as given by an index
	 *
	 */
	public VariableSet(ExecEnv env,int index) {
		this(env);
		vset = 1<<index;
	}

	/**
	 * clears any variables from the set
	 *
	 */
	public void clear() {vset = 0;}

	/**
 	 * sets the Set to cohntain all of the variables being referred to
	 *
	 */
	public void univ() {vset = (1<<enums.numVars())-1;}
	/**
 	 * sets the Set to contain all of the variables up to the given position
	 * in the EnumVars. The argument is inclusive (must be an index)
	 *
	 */
	public void univ(int highest) {
		// A negative index leaves the set unchanged. For example, highest 2 gives 0b111, which is
		// positions 0 to 2.
		if (highest >= 0)
			vset = (1<<(highest+1))-1;
	}

	/**
	 * creates a new VariableSet that is the union of this with the other
	 *
	 */
	public VariableSet union(VariableSet other) {
		// The new set shares this set's enums, and neither operand is modified.
		return new VariableSet(enums,vset|other.vset);
	}

	/**
	 * adds the other to this
	 *
	 */
	public void unionInPlace(VariableSet other) {vset |= other.vset;}

	/**
	 * produces a new VariableSet with a variable removed
	 *
	 */
	public VariableSet remove(Variable v) {
		return new VariableSet(enums,vset&~(1<<enums.findPosition(v)));
	}
	/**
	 * produces a new VariableSet with a variable removed,
	 * using the index, as produced by the highestIndex method,
	 * or the findPosition method of EnumVars
	 *
	 */
	public VariableSet removeIndex(int i) {
		return new VariableSet(enums,vset&~(1<<i));
	}

	/**
	 * removes a variable from this in place
	 *
	 */
	public void removeIndexInPlace(int i) {
		vset &= ~(1<<i);
	}

	/**
 	 * produces the highest Variable in the set, as given by the enums
	 * used in the construction of this object.
	 *
	 */
	public Variable highest() {
		if (vset == 0)
			return null;
		int i;
		int bit;

		// Scans from the highest position down, so the first set bit found is the answer.
		for (i = enums.numVars()-1,bit = 1<<i; i >= 0; i--,bit>>=1) {
			if ((vset&bit) != 0)
				return enums.findVar(i);
		}
		// unreachable
		return null;
	}

	/**
	 * produces the highest Variable in the set, as given by the enums
	 * used in the construction of this object, as an index
	 * which can be used in the constructor of a VariableSet.
	 * Return -1 if there are no variables
	 *
	 */
	public int highestIndex() {
		if (vset == 0)
			return -1;
		int i;
		int bit;

		for (i = enums.numVars()-1,bit = 1<<i; i >= 0; i--,bit>>=1) {
			if ((vset&bit) != 0)
				return i;
		}
		// unreachable
		return -1;
	}

	/**
	 * compares this set with the other one, while using each
	 * as a priority code for which set was assigned values
	 * first.
         * Thus, if this has some variable the other does not,
	 * this will compare greater than the other (and conversely)
	 * and if both have the same variables, compares based on
	 * the variables highest first then lower variables as needed
	 * to break ties.
	 *
	 */
	public boolean compare(VariableSet other) {
		// Returns true exactly when vset <= other.vset for bits within numVars, compared from the
		// highest bit down. For example, {0,2} (5) against {1,2} (6) gives true, and {1,2} against
		// {2} gives false.
		if (vset == other.vset)
			return true;
		if (vset == 0)
			return true;
		if (other.vset == 0)
			return false;
		int i = enums.numVars()-1;
		int v1 = vset;
		int v2 = other.vset;
		int bit = 1<<i;
		while (i >= 0) {
			if ((v1&bit) != 0) {
				if ((v2&bit) == 0)
					return false;
				v1 = v1&~bit;
				v2 = v2&~bit;
				if (v1 == 0)
					return true;
				if (v2 == 0)
					return false;
			}
			else if ((v2&bit) != 0)
				return true;
			i--;
			bit >>= 1;
		}
		/* not reached, but to block warnings */
		return true;
	}

	/**
 	 * converts this to a printable representation
	 *
	 */
	public String toString() {
		String s = "{";
		int bits = vset;
		boolean first = true;
		int i;
		Variable v;

		// Members print from the lowest position upward.
		for (i = 0; bits != 0; i++,bits >>=1) {
			if ((bits&1) != 0) {
				v = enums.findVar(i);
				if (first)
					first = false;
				else
					s += ",";
				s += " "+v.toString();
			}
		}
		return s + " }";
	}

	/**
	 * Used by union and remove so that results share the same enums.
	 */
	private VariableSet(EnumVars enms,int vars) {
		enums = enms;
		vset = vars;
	}
}
