package ladybug.selenum;

import java.util.Vector;

import ladybug.engine.BadPeerClass;
import ladybug.engine.FormulaPeer;
import ladybug.parse.Comparison;
import ladybug.parse.CompoundFormula;
import ladybug.parse.ConstantFormula;
import ladybug.parse.Formula;
import ladybug.parse.FormulaEnumeration;
import ladybug.parse.Predicate;
import ladybug.parse.Term;

/**
 * The compiler peer of a Formula (a fact). It compiles the terms of the
 * formula through ExecEnv.termValue, and builds a Tester that evaluates
 * the formula over their values.
 * <P>
 * One class serves every kind of Formula; it dispatches on the class
 * of the source formula.
 *
 */
public class FormulaCompiler extends FormulaPeer {
	/**
	 * constructs the peer of FormulaPeer.peerSource, as set by
	 * Formula.createPeer
	 *
	 */
	public FormulaCompiler() {
		super();
	}

	/**
	 * compiles the formula into a Tester
	 *
	 * @exception BadPeerClass some part of the formula has no compiler
	 */
	Tester compile(ExecEnv env) throws BadPeerClass {
		Formula f = getSource();
		int highest = env.varIndex(f);

		if (f instanceof Comparison) {
			Comparison c = (Comparison) f;
			Computation left = term(env, c.left);
			Computation right = term(env, c.right);
			highest = Math.max(highest, Math.max(left.highestIndex(), right.highestIndex()));
			return new Tester.Compare(c.op.symbol, left, right, c.isNegated(), highest,
									  f.toString());
		}
		if (f instanceof Predicate) {
			Predicate p = (Predicate) f;
			Computation arg = term(env, p.term());
			highest = Math.max(highest, arg.highestIndex());
			return new Tester.Property(p.operator().symbol, arg, p.isNegated(), highest,
									   f.toString());
		}
		if (f instanceof ConstantFormula) {
			return new Tester.Constant(((ConstantFormula) f).value(), f.toString());
		}
		if (f instanceof CompoundFormula) {
			CompoundFormula cf = (CompoundFormula) f;
			FormulaEnumeration e = cf.operands();
			Vector parts = new Vector();

			while (e.hasMoreElements()) {
				Formula g = e.nextFormula();
				parts.addElement(((FormulaCompiler) g.createPeer(getPeerTypes())).compile(env));
			}
			if (cf.isConjunction()) {
				Tester.Conjunction conj = new Tester.Conjunction();
				for (int i = 0; i < parts.size(); i++)
					conj.add((Tester) parts.elementAt(i));
				return conj;
			}
			Tester alts[] = new Tester[parts.size()];
			parts.copyInto(alts);
			return new Tester.Disjunction(alts, f.toString());
		}
		throw new BadPeerClass(f.getClass(), "no compiled form for " + f.toString());
	} // compile

	/**
	 * compiles a term of the formula
	 */
	private Computation term(ExecEnv env, Term t) throws BadPeerClass {
		Computation c = env.testedTermValue((TermCompiler) t.createPeer(getPeerTypes()));
		if (c.getValue() == null)
			throw new BadPeerClass(t.getClass(), "no value for " + t.toString());
		return c;
	}
} // FormulaCompiler
