package ladybug.selenum;

import ladybug.engine.FunctionValue;
import ladybug.engine.RelOrFuncValue;
import ladybug.engine.ScalarValue;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.parse.Tree;
import ladybug.parse.sym;

/**
 * A compiled fact. A Tester evaluates a formula over the current values
 * of the enumerated variables and of the computations that were run
 * before it, and answers whether the formula holds.
 * <P>
 * Testers are built by FormulaCompiler, one subclass per kind of
 * formula; the testers placed at one enumeration level are joined
 * into a single conjunction with and().
 *
 */
abstract class Tester {
	/** highest enumeration position read by this tester, -1 for none */
	int _highest;

	Tester(int highest) {
		_highest = highest;
	}

	/**
	 * the highest enumeration position of the variables read by the
	 * formula, or -1 if it reads none
	 *
	 */
	int highestIndex() {
		return _highest;
	}

	/**
	 * produces the conjunction of this and other. The result holds when
	 * both hold.
	 *
	 */
	Tester and(Tester other) {
		Conjunction c = new Conjunction();
		c.add(this);
		c.add(other);
		return c;
	}

	/**
	 * evaluates the formula over the current values
	 *
	 */
	abstract boolean test();

	/**
	 * the listing of this tester, one line per atomic formula
	 *
	 */
	public abstract String toString();

	// ---------------------------------------------------------------
	// value tests shared by the atomic testers

	/** cardinality of a set or relation value, -1 for other values */
	static int card(Value v) {
		if (v instanceof SetValue)
			return ((SetValue) v).card();
		if (v instanceof RelOrFuncValue)
			return ((RelOrFuncValue) v).card();
		return -1;
	}

	// ---------------------------------------------------------------
	// testers

	/**
	 * conjunction of any number of testers
	 */
	static class Conjunction extends Tester {
		private Tester _parts[];
		private int _num;

		Conjunction() {
			super(-1);
			_parts = new Tester[4];
			_num = 0;
		}

		void add(Tester t) {
			if (t instanceof Conjunction) {
				Conjunction c = (Conjunction) t;
				for (int i = 0; i < c._num; i++)
					add(c._parts[i]);
				return;
			}
			if (_num == _parts.length) {
				Tester bigger[] = new Tester[_parts.length * 2];
				System.arraycopy(_parts, 0, bigger, 0, _num);
				_parts = bigger;
			}
			_parts[_num++] = t;
			if (t.highestIndex() > _highest)
				_highest = t.highestIndex();
		}

		Tester and(Tester other) {
			add(other);
			return this;
		}

		boolean test() {
			for (int i = 0; i < _num; i++)
				if (!_parts[i].test())
					return false;
			return true;
		}

		public String toString() {
			String s = "";
			for (int i = 0; i < _num; i++)
				s += _parts[i].toString();
			return s;
		}
	} // Conjunction

	/**
	 * disjunction of any number of testers
	 */
	static class Disjunction extends Tester {
		private Tester _parts[];
		private String _descr;

		Disjunction(Tester parts[], String descr) {
			super(-1);
			_parts = parts;
			_descr = descr;
			for (int i = 0; i < parts.length; i++)
				if (parts[i].highestIndex() > _highest)
					_highest = parts[i].highestIndex();
		}

		boolean test() {
			for (int i = 0; i < _parts.length; i++)
				if (_parts[i].test())
					return true;
			return false;
		}

		public String toString() {
			return "\tTest " + _descr + Tree.linesep();
		}
	} // Disjunction

	/**
	 * a formula with a fixed truth value
	 */
	static class Constant extends Tester {
		private boolean _value;
		private String _descr;

		Constant(boolean value, String descr) {
			super(-1);
			_value = value;
			_descr = descr;
		}

		boolean test() {
			return _value;
		}

		public String toString() {
			return "\tTest " + _descr + Tree.linesep();
		}
	} // Constant

	/**
	 * a comparison of two values: =, in, the subset operators and the
	 * integer comparisons
	 */
	static class Compare extends Tester {
		private int _op;
		private Computation _lc, _rc;
		private Value _l, _r;
		private boolean _negated;
		private String _descr;

		Compare(int op, Computation l, Computation r, boolean negated, int highest, String descr) {
			super(highest);
			_op = op;
			_lc = l;
			_rc = r;
			_l = l.getValue();
			_r = r.getValue();
			_negated = negated;
			_descr = descr;
		}

		/** false, negated or not, while a term has no value */
		boolean test() {
			return !_lc.isUndefined() && !_rc.isUndefined() && compare() != _negated;
		}

		private boolean compare() {
			switch (_op) {
			case sym.IN:
				return ((SetValue) _r).hasElement((ScalarValue) _l);
			case sym.EQ:
				return equal(_l, _r);
			case sym.LE:	// subset, or integer order
			case sym.INT_LE:
				return includes(_r, _l, false);
			case sym.LT:	// proper subset, or integer order
			case sym.INT_LT:
				return includes(_r, _l, true);
			case sym.GE:	// includes, or integer order
			case sym.INT_GE:
				return includes(_l, _r, false);
			default:
				return false;
			}
		}

		/** true if a equals b */
		private static boolean equal(Value a, Value b) {
			if (a instanceof ScalarValue && b instanceof ScalarValue)
				return ((ScalarValue) a).getAdjValue() == ((ScalarValue) b).getAdjValue();
			if (a instanceof SetValue && b instanceof SetValue)
				return ((SetValue) a).bits() == ((SetValue) b).bits();
			if (a instanceof RelOrFuncValue && b instanceof RelOrFuncValue)
				return ((RelOrFuncValue) a).equals((RelOrFuncValue) b);
			return a.equals(b);
		}

		/**
		 * true if a includes b (for scalars: a is at least b); strictly
		 * if strict is set
		 */
		private static boolean includes(Value a, Value b, boolean strict) {
			if (a instanceof ScalarValue && b instanceof ScalarValue) {
				int av = ((ScalarValue) a).getAdjValue();
				int bv = ((ScalarValue) b).getAdjValue();
				return strict ? av > bv : av >= bv;
			}
			if (a instanceof SetValue && b instanceof SetValue) {
				SetValue sa = (SetValue) a, sb = (SetValue) b;
				return strict ? sa.containsPlus(sb) : sa.contains(sb);
			}
			if (a instanceof RelOrFuncValue && b instanceof RelOrFuncValue) {
				RelOrFuncValue ra = (RelOrFuncValue) a, rb = (RelOrFuncValue) b;
				return strict ? ra.containsPlus(rb) : ra.contains(rb);
			}
			return false;
		}

		public String toString() {
			return "\tTest " + _descr + "  [" + _l.getDescr() + "," + _r.getDescr() + "]"
				+ Tree.linesep();
		}
	} // Compare

	/**
	 * a property of one value: one, fun, inj, tot, suj, seq
	 */
	static class Property extends Tester {
		private int _op;
		private Computation _vc;
		private Value _v;
		private boolean _negated;
		private String _descr;

		Property(int op, Computation v, boolean negated, int highest, String descr) {
			super(highest);
			_op = op;
			_vc = v;
			_v = v.getValue();
			_negated = negated;
			_descr = descr;
			// a function needs its range set to be tested for being a chain
			if (op == sym.SEQ && _v instanceof FunctionValue)
				((FunctionValue) _v).supportChain();
		}

		/** false, negated or not, while the term has no value */
		boolean test() {
			return !_vc.isUndefined() && holds() != _negated;
		}

		private boolean holds() {
			if (_op == sym.ONE) {	// at most one element
				int c = card(_v);
				return c >= 0 && c <= 1;
			}
			if (!(_v instanceof RelOrFuncValue))
				return false;
			RelOrFuncValue rv = (RelOrFuncValue) _v;
			switch (_op) {
			case sym.FUN:
				return rv.isFunction();
			case sym.INJ:
				return rv.isInjection();
			case sym.TOT:
				return rv.isTotal();
			case sym.SUJ:
				return rv.isOnto();
			case sym.SEQ:
				return rv.isChain();
			default:
				return false;
			}
		}

		public String toString() {
			return "\tTest " + _descr + "  [" + _v.getDescr() + "]" + Tree.linesep();
		}
	} // Property
} // Tester
