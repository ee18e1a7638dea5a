/*
 * Maps four fixed option names onto debug switches of the schema solver, while subclasses supply
 * their own option list. The constructor takes the formula solver from the controller and then
 * that solver's parent, which every setter and getter uses. Any other name falls through, and all
 * four queries then return false.
 */
package ladybug.engine;

public abstract class DebugOption
{
    public abstract String[] debugOptions();
    public static final String debugFacts = "Debug Facts";
    public static final String debugClose = "Debug Conseq Closure";
    public static final String debugDerived = "Debug Derived Vars";
    public static final String skipClause = "Skip Current Clause";
    protected SolverController _solver;
    protected FormulaSolver fs;
    protected SchemaSolver ss;
    public boolean setDebug(String option, boolean value)
    {
        // A null option throws NullPointerException here, since equals is called on it.
        if (option.equals(skipClause))
        {
            // Skipping is a one-time action on the solver, so value is ignored, but the call still
            // reports the option as handled.
            ss.skipClause();
            return true;
        } else if (option.equals(debugFacts))
        {
            ss.setDebugFacts(value);
            return true;
        } else if (option.equals(debugClose))
        {
            ss.setDebugConsClose(value);
            return true;
        } else if (option.equals(debugDerived))
        {
            ss.setDebugDerived(value);
            return true;
        }
        return false;
    }
    public boolean getDebug(String option)
    {
        // Skip has no stored state to read back, so it always reads as false.
        if (option.equals(skipClause))
            return false;
        else if (option.equals(debugFacts))
            return ss.getDebugFacts();
        else if (option.equals(debugClose))
            return ss.getDebugConsClose();
        else if (option.equals(debugDerived))
            return ss.getDebugDerived();
        return false;
    }
    public boolean debugDefined(String option)
    {
        if (option.equals(skipClause))
            return true;
        if (option.equals(debugFacts))
            return true;
        else if (option.equals(debugClose))
            return true;
        else if (option.equals(debugDerived))
            return true;
        return false;
    }
    public boolean isGlobal(String option)
    {
        // Accepts exactly the same four names as debugDefined.
        if (option.equals(skipClause))
            return true;
        if (option.equals(debugFacts))
            return true;
        else if (option.equals(debugClose))
            return true;
        else if (option.equals(debugDerived))
            return true;
        return false;
    }
    protected DebugOption(SolverController solver)
    {
        _solver = solver;
        // fs must be set before ss, because ss comes from it.
        fs = _solver.getFormulaSolver();
        ss = fs.getParent();
    }
}
