package ladybug.engine;

import ladybug.parse.Tree;

/**
 * The information dumps of the Display menu and of the script command
 * "dump".  SchemaSolver asks the dump option of every clause in turn; the
 * dumps of the whole schema are printed for the first clause only.
 * Solvers subclass it to add their own dumps, handing the names they do not
 * know to dumpValue here.
 */
public abstract class DumpOption
{
    public static final String dumpSchema = "Schema";
    public static final String dumpClauses = "Clauses";
    public static final String dumpFacts = "Facts";
    public static final String dumpDerived = "Derived Vars";
    public static final String dumpEnums = "Enumerated Vars";
    public static final String dumpTranslation = "Translation";
    protected SolverController _solver;
    protected FormulaSolver fs;
    protected SchemaSolver ss;

    /** the dumps shown by default */
    public String[] basicDumpCommands()
    {
        String[] commands = {dumpSchema, dumpClauses, dumpFacts, dumpDerived};
        return commands;
    }

    /** the basic dumps and the detailed ones */
    public String[] allDumpCommands()
    {
        String[] commands = {dumpSchema, dumpClauses, dumpFacts, dumpDerived,
                             dumpEnums, dumpTranslation};
        return commands;
    }

    /**
     * Prints the dump named command for this clause; first is true for the
     * first clause of the schema. Returns false for an unknown command.
     */
    public boolean dumpValue(boolean first, String command)
    {
        if (command.equals(dumpSchema))
        {
            if (first)
                ss.message(ss.getSchemaText());
            return true;
        } else if (command.equals(dumpClauses))
        {
            if (first)
                ss.message(ss.dumpClauses());
            return true;
        } else if (command.equals(dumpFacts))
        {
            ss.message("Facts for " + fs.getName() + ":");
            ss.message(fs.getFacts().toString());
            return true;
        } else if (command.equals(dumpDerived))
        {
            ss.message(fs.dumpDerived());
            return true;
        } else if (command.equals(dumpEnums))
        {
            if (translated())
                ss.message("Enumerated variables for " + fs.getName() + ":"
                           + Tree.linesep() + _solver.dumpEnums());
            return true;
        } else if (command.equals(dumpTranslation))
        {
            if (translated())
                ss.message("Translation of " + fs.getName() + ":"
                           + Tree.linesep() + _solver.dumpTranslation());
            return true;
        }
        return false;
    }

    /**
     * Translates the clause if that has not been done yet; reports a clause
     * that cannot be translated.
     */
    protected boolean translated()
    {
        if (_solver.translate())
            return true;
        ss.message(fs.getName() + " has no translation");
        return false;
    }

    protected DumpOption(SolverController solver)
    {
        _solver = solver;
        fs = _solver.getFormulaSolver();
        ss = fs.getParent();
    }
}
