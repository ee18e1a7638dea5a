package ladybug.selenum;

import java.util.Enumeration;
import java.util.Vector;

import ladybug.engine.BadPeerClass;
import ladybug.engine.FunctionValue;
import ladybug.engine.LadyBug;
import ladybug.engine.RelOrFuncValue;
import ladybug.engine.RelationValue;
import ladybug.engine.ScalarValue;
import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.engine.TermPeer;
import ladybug.engine.Value;
import ladybug.parse.AssocTerm;
import ladybug.parse.BinaryTerm;
import ladybug.parse.ConstantTerm;
import ladybug.parse.EmptyTerm;
import ladybug.parse.IdTerm;
import ladybug.parse.Maplet;
import ladybug.parse.RelDisplay;
import ladybug.parse.RelationType;
import ladybug.parse.ScalarConstTerm;
import ladybug.parse.ScalarType;
import ladybug.parse.SetDisplay;
import ladybug.parse.SetType;
import ladybug.parse.Term;
import ladybug.parse.TermEnumeration;
import ladybug.parse.Tree;
import ladybug.parse.Type;
import ladybug.parse.UnaryTerm;
import ladybug.parse.UnivTerm;
import ladybug.parse.VarTerm;
import ladybug.parse.Variable;
import ladybug.parse.sym;

/**
 * The compiler peer of a Term. It translates the term into a
 * Computation: a list of CompCommands that leaves the value of the term
 * in a preallocated Value. Subterms are compiled through
 * ExecEnv.termValue, so that each is compiled once, and is linked into
 * the computation chains before the terms that use it.
 * <P>
 * One class serves every kind of Term; it dispatches on the class of
 * the source term and on its operator. Where no command exists for an
 * operation on the given kinds of operand, the operand is first
 * converted into a form an existing command handles (for instance a
 * function into a relation).
 *
 */
public class TermCompiler extends TermPeer {
	// state of one compilation
	private Term _source;
	private ExecEnv _env;
	private Scope _scope;
	private Vector _cmds;
	/** the computations of the subterms read */
	private Vector _uses;
	private int _highest;
	private String _comment;

	/** counter for naming the values of intermediate results */
	private static int tempCount = 0;

	/**
	 * constructs the peer of TermPeer.peerSource, as set by
	 * Term.createPeer
	 *
	 */
	public TermCompiler() {
		super();
	}

	/**
	 * compiles the term, returning its Computation. Terms that cannot
	 * be compiled are reported, and give a computation without commands.
	 *
	 */
	Computation compile(ExecEnv env) {
		_source = getSource();
		_env = env;
		_scope = env.getScope();
		_cmds = new Vector();
		_uses = new Vector();
		_highest = env.varIndex(_source);
		_comment = _source.toString();
		Value result;
		try {
			result = compileTerm(_source);
		} catch (BadPeerClass bpc) {
			LadyBug.consoleMessage("Error in translation: " + bpc.getMessage());
			result = fallbackValue();
		} catch (ClassCastException cce) {
			LadyBug.consoleMessage("Error in translation: operands of " + _comment
								   + " do not fit its operator");
			result = fallbackValue();
		}
		Computation comp = new Computation(result, _highest);
		for (int i = 0; i < _cmds.size(); i++)
			comp.addCommand((CompCommand) _cmds.elementAt(i));
		for (int i = 0; i < _uses.size(); i++)
			comp.uses((Computation) _uses.elementAt(i));
		_env = null;
		_cmds = null;
		_uses = null;
		return comp;
	} // compile

	// ---------------------------------------------------------------
	// dispatch

	private Value compileTerm(Term t) throws BadPeerClass {
		if (t instanceof VarTerm)
			return compileVar((VarTerm) t);
		if (t instanceof BinaryTerm)
			return compileBinary((BinaryTerm) t);
		if (t instanceof AssocTerm)
			return compileAssoc((AssocTerm) t);
		if (t instanceof UnaryTerm)
			return compileUnary((UnaryTerm) t);
		if (t instanceof SetDisplay)
			return compileDisplay((SetDisplay) t);
		if (t instanceof RelDisplay)
			return compileRelDisplay((RelDisplay) t);
		if (t instanceof ConstantTerm) {
			Value v = ((ConstantTerm) t).getValue();
			v.setDescr(t.toString());
			return v;
		}
		if (t instanceof ScalarConstTerm) {
			Value v = new ScalarValue((ScalarType) t.getType(), _scope,
									  ((ScalarConstTerm) t).getValue());
			v.setDescr(t.toString());
			return v;
		}
		if (t instanceof UnivTerm)
			return universe(t);
		if (t instanceof EmptyTerm) {
			Value v = newValue(t.getType());
			clear(v);
			v.setDescr(t.toString());
			return v;
		}
		if (t instanceof IdTerm)
			return identity(t);
		throw new BadPeerClass(t.getClass(), "no compiled form for " + t.toString());
	} // compileTerm

	/**
	 * a variable: the value of an enumerated variable, or the
	 * computed value of a derived one
	 */
	private Value compileVar(VarTerm t) {
		Variable var = t.getVariable();
		Value v = _env.getVarValue(var);
		if (v == null) {
			LadyBug.consoleMessage("Error in translation: no value for " + var.toString());
			v = fallbackValue();
		}
		return v;
	}

	/**
	 * compiles a subterm, and returns the Value holding its result
	 */
	private Value sub(Term t) throws BadPeerClass {
		Computation c = _env.testedTermValue((TermCompiler) t.createPeer(getPeerTypes()));
		_uses.addElement(c);
		if (c.highestIndex() > _highest)
			_highest = c.highestIndex();
		if (c.getValue() == null)
			throw new BadPeerClass(t.getClass(), "no value for " + t.toString());
		return c.getValue();
	}

	// ---------------------------------------------------------------
	// operators

	private Value compileBinary(BinaryTerm b) throws BadPeerClass {
		int op = b.op.symbol;
		Value l = sub(b.left);
		Value r = sub(b.right);
		Value res = newValue(b.getType());
		Value out;
		String c = _comment;

		switch (op) {
		case sym.UNION:	// U
		case sym.INTER:	// &
		case sym.DIFF:	// \
		case sym.OVERRIDE:	// (+)
		case sym.COMPOSE:	// ;
		case sym.INT_PLUS:	// +
		case sym.MINUS:	// -
			binop(op, l, r, res);
			break;
		case sym.DRES:	// domain restriction: left is the relation, right the set
		case sym.DSUB:
			if (l instanceof FunctionValue) {
				out = funTarget(res);
				if (op == sym.DRES)
					emit(new FuncDomRestr(out, l, r, c));
				else
					emit(new FuncNegDomRestr(out, l, r, c));
			} else {
				out = relTarget(res);
				if (op == sym.DRES)
					emit(new RelDomRestr(out, l, r, c));
				else
					emit(new RelNegDomRestr(out, l, r, c));
			}
			convertInto(out, res);
			break;
		case sym.RRES:	// range restriction
		case sym.RSUB:
			out = relTarget(res);
			if (op == sym.RRES)
				emit(new RelRanRestr(out, toRel(l), r, c));
			else
				emit(new RelNegRanRestr(out, toRel(l), r, c));
			convertInto(out, res);
			break;
		case sym.DOT:	// application to an element, or image of a set
			if (r instanceof SetValue) {
				if (l instanceof FunctionValue)
					emit(new FuncImage(res, l, r, c));
				else
					emit(new RelImage(res, l, r, c));
			} else {
				if (l instanceof FunctionValue)
					emit(new FuncAppl(res, l, r, c));
				else
					emit(new RelAppl(res, l, r, c));
			}
			break;
		default:
			throw new BadPeerClass(b.getClass(), "operator " + b.op.toString()
								   + " in " + b.toString());
		}
		return res;
	} // compileBinary

	/**
	 * an associative operator over any number of operands, evaluated
	 * from left to right through intermediate values
	 */
	private Value compileAssoc(AssocTerm a) throws BadPeerClass {
		int op = a.op.symbol;
		TermEnumeration e = a.operands();
		Value res = newValue(a.getType());
		Value acc = sub(e.nextTerm());

		if (!e.hasMoreElements()) {
			convertInto(acc, res);
			return res;
		}
		while (e.hasMoreElements()) {
			Value next = sub(e.nextTerm());
			Value target;
			if (e.hasMoreElements())
				target = intermediate(op, acc, next, res);
			else
				target = res;
			binop(op, acc, next, target);
			acc = target;
		}
		return res;
	} // compileAssoc

	/**
	 * the binary operators that AssocTerm and BinaryTerm share: writes
	 * l op r into res
	 */
	private void binop(int op, Value l, Value r, Value res) throws BadPeerClass {
		String c = _comment;

		if (op == sym.INT_PLUS) {
			emit(new IntPlus(res, l, r, c));
			return;
		}
		if (op == sym.MINUS) {
			emit(new IntMinus(res, l, r, c));
			return;
		}
		if (l instanceof SetValue) {
			switch (op) {
			case sym.UNION:
				emit(new SetUnion(res, l, r, c));
				return;
			case sym.INTER:
				emit(new SetInter(res, l, r, c));
				return;
			case sym.DIFF:
				emit(new SetDiff(res, l, r, c));
				return;
			default:
				throw new BadPeerClass(_source.getClass(), "set operator " + op
									   + " in " + c);
			}
		}

		boolean lf = l instanceof FunctionValue;
		boolean rf = r instanceof FunctionValue;
		Value out;

		switch (op) {
		case sym.UNION:
			out = relTarget(res);
			if (lf && rf)
				emit(new FuncFuncUnion(out, l, r, c));
			else if (lf)
				emit(new RelFuncUnion(out, r, l, c));	// union commutes
			else if (rf)
				emit(new RelFuncUnion(out, l, r, c));
			else
				emit(new RelRelUnion(out, l, r, c));
			break;
		case sym.INTER:
			if (lf && rf) {
				out = funTarget(res);
				emit(new FuncFuncInter(out, l, r, c));
			} else {
				out = relTarget(res);
				emit(new RelRelInter(out, toRel(l), toRel(r), c));
			}
			break;
		case sym.DIFF:
			if (lf && rf) {
				out = funTarget(res);
				emit(new FuncFuncDiff(out, l, r, c));
			} else if (rf) {
				out = relTarget(res);
				emit(new RelFuncDiff(out, l, r, c));
			} else {
				out = relTarget(res);
				emit(new RelRelDiff(out, toRel(l), r, c));
			}
			break;
		case sym.OVERRIDE:
			if (lf && rf) {
				out = funTarget(res);
				emit(new FuncFuncOverride(out, l, r, c));
			} else if (rf) {
				out = relTarget(res);
				emit(new RelFuncOverride(out, l, r, c));
			} else {
				out = relTarget(res);
				emit(new RelRelOverride(out, toRel(l), r, c));
			}
			break;
		case sym.COMPOSE:
			if (lf && rf) {
				out = funTarget(res);
				emit(new FuncFuncCompose(out, l, r, c));
			} else if (rf) {
				out = relTarget(res);
				emit(new RelFuncCompose(out, l, r, c));
			} else {
				out = relTarget(res);
				emit(new RelRelCompose(out, toRel(l), r, c));
			}
			break;
		default:
			throw new BadPeerClass(_source.getClass(), "relation operator " + op
								   + " in " + c);
		}
		convertInto(out, res);
	} // binop

	private Value compileUnary(UnaryTerm u) throws BadPeerClass {
		int op = u.op.symbol;
		Value ch = sub(u.child);
		Value res = newValue(u.getType());
		Value out;
		String c = _comment;
		boolean chf = ch instanceof FunctionValue;

		switch (op) {
		case sym.TILDE:	// ~
			if (res instanceof FunctionValue) {
				if (chf)
					emit(new FuncFuncTranspose(res, ch, c));
				else
					emit(new RelFuncTranspose(res, ch, c));
			} else {
				emit(new RelRelTranspose(res, toRel(ch), c));
			}
			break;
		case sym.PLUS:	// + (transitive closure)
			out = relTarget(res);
			if (chf)
				emit(new FuncClosure(out, ch, c));
			else
				emit(new RelClosure(out, ch, c));
			convertInto(out, res);
			break;
		case sym.STAR:	// * (reflexive transitive closure)
			out = relTarget(res);
			emit(new RelRClosure(out, toRel(ch), c));
			convertInto(out, res);
			break;
		case sym.DOM:	// dom
			if (chf)
				emit(new FuncDom(res, ch, c));
			else
				emit(new RelDom(res, ch, c));
			break;
		case sym.RAN:	// ran
			emit(new RelRan(res, toRel(ch), c));
			break;
		case sym.FIRST:	// first
			if (chf)
				emit(new FuncHead(res, ch, c));
			else
				emit(new RelHead(res, ch, c));
			break;
		case sym.LAST:	// last
			emit(new RelTail(res, toRel(ch), c));
			break;
		case sym.HASH:	// #
			if (ch instanceof SetValue)
				setCard((SetValue) ch, res);
			else if (chf)
				emit(new FuncCard(res, ch, c));
			else
				emit(new RelCard(res, ch, c));
			break;
		case sym.FUNC_CAST:	// (func)
			if (chf) {
				convertInto(ch, res);
			} else {
				out = funTarget(res);
				emit(new FuncCast(out, ch, c));
				convertInto(out, res);
			}
			break;
		default:
			throw new BadPeerClass(u.getClass(), "operator " + u.op.toString()
								   + " in " + u.toString());
		}
		return res;
	} // compileUnary

	/**
	 * a set display: the set of the current values of its members
	 */
	private Value compileDisplay(SetDisplay d) throws BadPeerClass {
		Value res = newValue(d.getType());
		Vector elems = new Vector();
		TermEnumeration e = d.elements();

		while (e.hasMoreElements())
			elems.addElement(sub(e.nextTerm()));
		ScalarValue members[] = new ScalarValue[elems.size()];
		for (int i = 0; i < members.length; i++)
			members[i] = (ScalarValue) elems.elementAt(i);
		emit(new SetBuild(res, members, _comment));
		return res;
	}

	/**
	 * a relation display: the relation of the current values of the
	 * sides of its maplets
	 */
	private Value compileRelDisplay(RelDisplay d) throws BadPeerClass {
		Value res = newValue(d.getType());
		Vector pairs = new Vector();
		Enumeration e = d.maplets();

		while (e.hasMoreElements()) {
			Maplet m = (Maplet) e.nextElement();
			pairs.addElement(sub(m.from()));
			pairs.addElement(sub(m.to()));
		}
		int n = pairs.size() / 2;
		ScalarValue from[] = new ScalarValue[n];
		ScalarValue to[] = new ScalarValue[n];
		for (int i = 0; i < n; i++) {
			from[i] = (ScalarValue) pairs.elementAt(2 * i);
			to[i] = (ScalarValue) pairs.elementAt(2 * i + 1);
		}
		emit(new RelBuild(res, from, to, _comment));
		return res;
	}

	/**
	 * the cardinality of a set: the set restricts the identity relation
	 * on its element type, and the relation's cardinality is taken
	 */
	private void setCard(SetValue s, Value res) {
		ScalarType et = s.elemType();
		int n = s.elemMax();
		RelationValue id = new RelationValue(new RelationType(et, et), n, n);

		for (int i = 0; i < n; i++)
			id.addMapping(i, i);
		id.setDescr("Id-" + s.getDescr());
		RelationValue restr = tempRel(et, et, n, n);
		emit(new RelDomRestr(restr, id, s, _comment));
		emit(new RelCard(res, restr, _comment));
	}

	// ---------------------------------------------------------------
	// constants

	/** the universe of a set or relation type */
	private Value universe(Term t) throws BadPeerClass {
		Type ty = t.getType();
		Value v;

		if (ty != null && ty.isRelation() && ty.isComplete()) {
			RelationType rt = (RelationType) ty;
			int dom = (int) rt.domain().numValues(_scope);
			int ran = (int) rt.range().numValues(_scope);
			RelationValue rv = new RelationValue(new RelationType(rt.domain(), rt.range()),
												 dom, ran);
			int full = (ran >= 32) ? -1 : (1 << ran) - 1;
			for (int i = 0; i < dom; i++)
				rv.setMapping(i, full);
			v = rv;
		} else {
			v = newValue(ty);
			if (v instanceof SetValue)
				((SetValue) v).fullSet();
		}
		v.setDescr(t.toString());
		return v;
	}

	/** the identity relation on a type */
	private Value identity(Term t) throws BadPeerClass {
		Value v = newValue(t.getType());

		if (v instanceof RelOrFuncValue) {
			RelOrFuncValue rv = (RelOrFuncValue) v;
			rv.init();
			for (int i = 0; i < rv.domainMax() && i < rv.rangeMax(); i++)
				rv.addMapping(i, i);
		}
		v.setDescr(t.toString());
		return v;
	}

	/** empties a set or relation value */
	private static void clear(Value v) {
		if (v instanceof SetValue)
			((SetValue) v).init();
		else if (v instanceof RelOrFuncValue)
			((RelOrFuncValue) v).init();
	}

	// ---------------------------------------------------------------
	// values and conversions

	private void emit(CompCommand c) {
		_cmds.addElement(c);
	}

	private static synchronized String newName() {
		tempCount++;
		return "T" + tempCount;
	}

	/** a new value of the given type */
	private Value newValue(Type ty) throws BadPeerClass {
		if (ty == null || !ty.isComplete())
			throw new BadPeerClass(_source.getClass(), "incomplete type in " + _comment);
		Value v = Value.createValue(ty, _scope);
		v.setDescr(newName());
		return v;
	}

	/** a value for a term that could not be compiled */
	private Value fallbackValue() {
		try {
			return newValue(_source.getType());
		} catch (BadPeerClass bpc) {
			return null;
		}
	}

	/** a new relation value (not a function) */
	private RelationValue tempRel(ScalarType dom, ScalarType ran, int domSize, int ranSize) {
		RelationValue v = new RelationValue(new RelationType(dom, ran), domSize, ranSize);
		v.setDescr(newName());
		return v;
	}

	/** a new relation value shaped like like */
	private RelationValue tempRel(Value like) {
		RelOrFuncValue l = (RelOrFuncValue) like;
		return tempRel(l.domainType(), l.rangeType(), l.domainMax(), l.rangeMax());
	}

	/** a new function value shaped like like */
	private FunctionValue tempFun(Value like) {
		RelOrFuncValue l = (RelOrFuncValue) like;
		RelationType rt = new RelationType(l.domainType(), l.rangeType());
		rt.setFunction(true);
		FunctionValue v = new FunctionValue(rt, l.domainMax(), l.rangeMax());
		v.setDescr(newName());
		return v;
	}

	/** res if it is a RelationValue, else a relation to be converted into res */
	private Value relTarget(Value res) {
		if (res instanceof RelationValue)
			return res;
		return tempRel(res);
	}

	/** res if it is a FunctionValue, else a function to be converted into res */
	private Value funTarget(Value res) {
		if (res instanceof FunctionValue)
			return res;
		return tempFun(res);
	}

	/**
	 * v as a RelationValue: v itself, or a relation that a command
	 * fills with the pairs of the function v
	 */
	private Value toRel(Value v) {
		if (!(v instanceof FunctionValue))
			return v;
		Value r = tempRel(v);
		emit(new FuncFuncUnion(r, v, v, _comment));
		return r;
	}

	/**
	 * the intermediate value of an associative operator, for
	 * acc op next
	 */
	private Value intermediate(int op, Value acc, Value next, Value res) {
		Value v;

		if (res instanceof SetValue) {
			v = new SetValue((SetType) res.getType(), ((SetValue) res).elemMax());
		} else if (res instanceof ScalarValue) {
			v = new ScalarValue((ScalarType) res.getType(), _scope);
		} else if (op == sym.COMPOSE) {
			RelOrFuncValue l = (RelOrFuncValue) acc;
			RelOrFuncValue r = (RelOrFuncValue) next;
			return tempRel(l.domainType(), r.rangeType(), l.domainMax(), r.rangeMax());
		} else {
			return tempRel(res);
		}
		v.setDescr(newName());
		return v;
	}

	/**
	 * emits the commands that copy from into to, converting between
	 * functions and relations as needed. A relation converted into a
	 * function must be functional (else a ValueError at run time).
	 */
	private void convertInto(Value from, Value to) {
		String c = _comment;

		if (from == to)
			return;
		if (to instanceof FunctionValue) {
			if (from instanceof FunctionValue)
				emit(new FuncFuncInter(to, from, from, c));
			else
				emit(new FuncCast(to, from, c));
		} else if (to instanceof RelationValue) {
			if (from instanceof FunctionValue)
				emit(new FuncFuncUnion(to, from, from, c));
			else
				emit(new RelRelUnion(to, from, from, c));
		} else if (to instanceof SetValue) {
			emit(new SetUnion(to, from, from, c));
		} else if (to instanceof ScalarValue) {
			ScalarValue zero = new ScalarValue((ScalarType) from.getType(), 0);
			zero.setDescr("0");
			emit(new IntPlus(to, from, zero, c));
		}
	}

	/**
	 * Command that builds a set display from the current values of
	 * its members:
	 * <BR>
	 * <TT>SBuild v e1,e2,...</TT>
	 */
	static class SetBuild extends CompCommand {
		SetValue v;
		ScalarValue elems[];

		SetBuild(Value target, ScalarValue members[], String comment) {
			super(comment);
			v = (SetValue) target;
			elems = members;
		}

		void evaluate() {
			v.init();
			for (int i = 0; i < elems.length; i++)
				v.addElement(elems[i]);
		}

		public String toString() {
			String s = super.toString() + "SBuild " + v.getDescr() + " ";
			for (int i = 0; i < elems.length; i++)
				s += (i == 0 ? " " : ",") + elems[i].getDescr();
			return s + Tree.linesep();
		}
	} // SetBuild

	/**
	 * Command that builds a relation display from the current values of
	 * the sides of its maplets:
	 * <BR>
	 * <TT>RBuild v d1->r1,d2->r2,...</TT>
	 */
	static class RelBuild extends CompCommand {
		RelOrFuncValue v;
		ScalarValue from[], to[];

		RelBuild(Value target, ScalarValue dom[], ScalarValue ran[], String comment) {
			super(comment);
			v = (RelOrFuncValue) target;
			from = dom;
			to = ran;
		}

		void evaluate() {
			v.init();
			for (int i = 0; i < from.length; i++)
				v.addMapping(from[i].getAdjValue() - v.domainType().minValue(null),
							 to[i].getAdjValue() - v.rangeType().minValue(null));
		}

		public String toString() {
			String s = super.toString() + "RBuild " + v.getDescr() + " ";
			for (int i = 0; i < from.length; i++)
				s += (i == 0 ? " " : ",") + from[i].getDescr() + "->" + to[i].getDescr();
			return s + Tree.linesep();
		}
	} // RelBuild
} // TermCompiler
