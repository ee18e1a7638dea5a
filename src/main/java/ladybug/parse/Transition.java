package ladybug.parse;

/** An operation schema: a schema with before and after states
  * (<code>x</code> and <code>x'</code>) and with parameters, which an
  * invocation <code>Op(a, b)</code> binds by position.
  */
public class Transition extends Schema {

    /** The parameters, in definition order. */
    private VariableList _params;

    public Transition(String name, boolean isClaim) {
        super(name, isClaim);
        _params = new VariableList();
    } // Transition()

    /** A transition gets a primed copy of each non-const variable. */
    public boolean isTransition() {
        return true;
    } // isTransition

    /** The parameters in definition order. */
    public VarEnumeration params() {
        return _params.elements();
    } // params

    /** Define a parameter: it is marked as such, appended to the parameter
      * list and declared among the variables of the schema. A parameter has
      * no before and after state, so it is made const, which keeps
      * <code>defineVar</code> from adding a primed copy. */
    void defineParam(Variable v)
    throws TypeConflict, VarConflict {
        v.makeParam();
        if (!v.isConst())
            v.makeConst();
        defineVar(v);
        _params.addVar(v);
    } // defineParam

    /** The formula of the transition with each parameter replaced by the
      * argument in the same position. The other variables are left alone;
      * the importing schema renames them.
      * @exception ArgMismatch Thrown if the number of arguments differs from
      *        the number of parameters, or if an argument's type does not fit
      *        the type of its parameter. */
    public Formula instantiate(TermList args)
    throws ArgMismatch {
        if (args.size() != _params.size())
            throw new ArgMismatch(this,
                "invocation of %1 with " + args.size() + " argument" +
                (args.size() == 1 ? "" : "s") + ", expected " + _params.size());
        Renaming renames = new Renaming();
        VarEnumeration pe = params();
        TermEnumeration ae = args.elements();
        while (pe.hasMoreElements()) {
            Variable p = pe.nextVar();
            Term a = ae.nextTerm();
            checkArg(p, a);
            renames.put(p, a);
        } //endwhile
        return formula().rename(renames);
    } // instantiate

    /** The header shows the parameters, which bodyString leaves out:
      * "Op(p : T, q : U) = ". */
    protected String headerString() {
        String s = getName() + "(";
        VarEnumeration pe = params();
        boolean first = true;
        while (pe.hasMoreElements()) {
            Variable p = pe.nextVar();
            if (first)
                first = false;
            else
                s += ", ";
            s += p.getName() + " : " +
                (p.getType() == null ? "?" : p.getType().toString());
        } //endwhile
        return s + ")" + (isClaim() ? ":: " : " = ");
    } // headerString

    // ---- Helper functions ---

    /** Check that argument a fits parameter p: one of the two types must
      * include the other. An untyped argument takes the parameter's type. */
    private void checkArg(Variable p, Term a)
    throws ArgMismatch {
        Type pt = p.getType();
        Type at = a.getType();
        if (pt == null || a instanceof ErrorTerm)
            return;
        if (at == null) {
            try {
                a.setType(pt);
            } catch (TypeConflict tc) {
                throw new ArgMismatch(this, "argument " + a.toString() +
                    " of %1 does not fit parameter " + p.getName() + ": " +
                    tc.getMessage());
            }
            return;
        }
        if (!pt.includes(at) && !at.includes(pt))
            throw new ArgMismatch(this, "argument " + a.toString() +
                " of %1 has type " + at.toString() + ", but parameter " +
                p.getName() + " has type " + pt.toString());
    } // checkArg

} // Transition
