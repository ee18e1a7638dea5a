package ladybug.engine;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import ladybug.parse.Formula;
import ladybug.parse.FormulaEnumeration;
import ladybug.parse.FormulaList;
import ladybug.parse.Term;

/**
 * This matcher class produces all possible match combinations
 * between terms in the facts, and in the formula list.  It chooses which
 * formulas to use for a specific match.
 */
final class MultiMatcher implements ReplacementEnumeration {

    ////////////////////////////////////////////////////////////////////////////
    // FIELDS
    ////////////////////////////////////////////////////////////////////////////
    /** True if there are more results in matcher.       */
    private boolean            hasMore;
    /** Set of patterns to match over.                   */
    private Vector             _pats;
    /** Enumeration over patterns.                       */
    private Enumeration        nextPattern;
    /** Set of facts to match over.                      */
    private FactSet      _facts;
    /** Formula being matched over.                      */
    private Formula            _form;
    /** Array of next replacement to be returned.        */
    private Term[]             replacements;
    /** Saved replacements for each pattern level.       */
    private Term[][]           repls;
    /** Current formula matcher.                         */
    private FormulaPattern     fmatch;
    /** The current pattern being matched.               */
    private FormulaPattern     patToMatch; // the current match
    /** Current FormulaPattern matcher.                  */
    private ReplacementEnumeration
                               fmEnum;
    /** Array of current replacement enumerators.        */
    private ReplacementEnumeration[]
                               enumerators;
    /** The set of enumerators for patterns.             */
    private FormulaEnumeration[]
                         factEnums;
    /** The set of things being sent back as found.      */
    private FormulaList        _formulae;
    /** Maximum number of replacements possible.         */
    private int                max;

    ////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Construct a new enumerator by saving information and
     * initializing counters.  We have to add the given formula
     * to the available, as this will be used for matches as well.
     */
    MultiMatcher(Vector formulaPatterns,
                 Formula f,
                 FactSet facts,
                 FormulaList formulaeFound
                 ) {
        // The patterns are read in Vector order; level i of the search always refers to pattern i.
        _pats = formulaPatterns;
        nextPattern = _pats.elements();
        _facts = facts;
        _form = f;
        fmatch = null;
        _formulae = formulaeFound;

        // IMPORTANT: Formulae Found has at least two items -
        //   _form, and the first thing appended.
        // A consequence is that removal only removes the last incremental
        //   formula, and not the original first one.
        _formulae.addFormula(f);

        enumerators = new ReplacementEnumeration[_pats.size()];
        factEnums = new FormulaEnumeration[_pats.size()];
        repls = new Term[_pats.size()][];
        // max is the largest amount of replacements we need
        max = 1;
        int i = 0;
        for ( i = 0; i < _pats.size(); ++i ) {
            FormulaPattern fp = (FormulaPattern)_pats.elementAt(i);
            if ( max < fp.numReplacements() )
                max = fp.numReplacements();
        } // for i
        // we save everything in arrays of max size
        //                 so we are sure it can contain everything
        for ( i = 0; i < _pats.size(); ++i )
            repls[i] = new Term[max];

        // The first result is computed eagerly so hasMoreElements() is correct right after
        // construction.
        checkMore();
    } // constructor ( formulaPatterns, f, facts, formulaeFound )

    ////////////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    ////////////////////////////////////////////////////////////////////////////
    /**
     * @return true if another set of replacements were found.
     */
    public boolean hasMoreElements() {
        return hasMore;
    } // hasMoreElements

    /**
     * @return the next Replacement (Term[]) found.
     */
    public Object nextElement()
        throws java.util.NoSuchElementException {
        return nextReplacement();
    } // nextElement

    /**
     * @return the next Replacement (Term[]) found.
     */
    public Term[] nextReplacement()
        throws java.util.NoSuchElementException {
        if (!hasMore) throw new java.util.NoSuchElementException();

        // checkMore() allocates a new replacements array, so the returned array is not overwritten
        // by later calls.
        Term[] repl = replacements;
        checkMore();
        return repl;
    } // nextReplacement

    ////////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Determine if we have another set of replacements.
     * This is a depth-first search, so at each point, a state
     * is saved which is used to access the current postion.
     * Actually, at each set, we use much more than one set of states -
     * we have the possibilities of having to go through all posible sets
     * of unmatching formulas.
     */
    private void checkMore() {
        // save next replacement into array
        replacements = new Term[max];
        // Restores the bindings as they stood before the deepest fact pattern matched, so the
        // search resumes there with its next candidate. If the last pattern is the one matched
        // against the formula, that state lives one level lower; with no fact pattern at all,
        // the search resumes with the next match against the formula.
        int nextPatLevel = _pats.size()-1;
        if ( ( fmatch != null ) &&
             ( _pats.elementAt(nextPatLevel) == fmatch ) ) {
            // then this one uses the next one, bump up one
            nextPatLevel--;
        }
        int i = 0;
        if ( nextPatLevel < 0 )
            repls[0] = null;
        else
            for ( ; i < repls[nextPatLevel].length; ++i )
                replacements[i] = repls[nextPatLevel][i];
        for ( ; i < replacements.length; ++i )
            replacements[i] = null;

        // Each pass advances one step of the depth-first search and returns as soon as a full set
        // of replacements is found or every pattern has been tried as the formula's own match.
        for(;;) {
            if ( fmatch == null ) {
                if (!nextPattern.hasMoreElements()) { hasMore = false; return; }
                // next formula to match over
                fmatch = (FormulaPattern)nextPattern.nextElement();
                // use the version of matches which takes a formula
                fmEnum = fmatch.matches(_form);
                // A null repls[0] means the next match of fmatch against the formula must be
                // fetched.
                repls[0] = null;
            } // if fmatch == null

            if ( repls[0] == null ) {
                // then this is the first time for this one
                if (!fmEnum.hasMoreElements()) { fmatch = null; continue; }
                // This row is replaced by the enumerator's array, which may be shorter than max;
                // later loops use each row's own length.
                repls[0] = fmEnum.nextReplacement();
                for ( i = 0; i < repls[0].length; ++i )
                    replacements[i] = repls[0][i];
                while(i < max) replacements[i++] = null;
                patToMatch = null;
                nextPatLevel = 0;
            } // if repls[0] == null

            if ( patToMatch == null ) {
                // next level patterns to match
                patToMatch = (FormulaPattern)_pats.elementAt(nextPatLevel);
                // The pattern that matched the formula itself is not matched against facts, so its
                // level is skipped.
                if ( patToMatch == fmatch ) {
                    // move to the next level...
                    patToMatch = null;
                    ++nextPatLevel;
                    if ( nextPatLevel == _pats.size() ) {
                        hasMore = true;
                        return;
                    }
                    for ( i = 0; i < repls[nextPatLevel-1].length; ++i )
                        repls[nextPatLevel][i] = repls[nextPatLevel-1][i];
                    while(i < repls[nextPatLevel].length) repls[nextPatLevel][i++] = null;
                    continue;
                }
                factEnums[nextPatLevel] = _facts.facts(patToMatch.index());
                // Cleared so the first fact of the new enumeration gets its own matcher.
                enumerators[nextPatLevel] = null; // important to reset this one as well
            } // if patToMatch == null

            if ( enumerators[nextPatLevel] == null ) {
                // No facts left at this level: backtrack to the previous fact level and restore
                // the bindings saved before it. Falling below 0 moves on to the next match of the
                // formula.
                if (!factEnums[nextPatLevel].hasMoreElements()) {
                    --nextPatLevel;
                    if ( nextPatLevel < 0 ) {
                        repls[0] = null; continue;
                    }
                    patToMatch = (FormulaPattern)_pats.elementAt(nextPatLevel);
                    if ( patToMatch == fmatch ) {
                        --nextPatLevel;
                        if ( nextPatLevel < 0 ) {
                            repls[0] = null; continue;
                        }
                        patToMatch = (FormulaPattern)_pats.elementAt(nextPatLevel);
                    }
                    for ( i = 0; i < repls[nextPatLevel].length; ++i )
                        replacements[i] = repls[nextPatLevel][i];
                    while(i < replacements.length) replacements[i++] = null;
                    continue;
                } // no more match
                Formula fact = factEnums[nextPatLevel].nextFormula();
                // we add this to checking so we can check for the
                // transitive property optionally among other things
                _formulae.append(fact); // add it to the list
                // The fact stays appended while its matcher is live and is removed once the
                // matcher is exhausted, so _formulae holds only the facts on the current search
                // path.
                enumerators[nextPatLevel] = patToMatch.matches(fact);
            }

            if ( !(enumerators[nextPatLevel].hasMoreElements()) ) {
                enumerators[nextPatLevel] = null;
                // note that we have to remove this fact so we don't
                // keep it when continuing down to see other formulas
                _formulae.removeLast();

                continue;
            } // if enumerator done

            // so here we are fine - new replacements ready to be found...
            Term[] repl = enumerators[nextPatLevel].nextReplacement();
            // A null on either side matches anything; the loop breaks at the first slot where both
            // are bound to terms that are not equiv.
            for(i = 0; i < repl.length; ++i)
                // Note terms being null automatically work out
                if (repl[i] != null &&
                    replacements[i] != null &&
                    // if different in main array
                    ! repl[i].equiv( replacements[i] ) ) {
                    break;
                } // if not equal and not a variable

            // On a conflict this block is skipped and the next pass tries the same matcher's next
            // replacement.
            if ( i == repl.length ) {
                // then we were able to fill out everything...
                // cant top off the numbers because some didnt get replaced
                for(i = 0; i < repl.length; ++i)
                    if ( repl[i] != null )
                        replacements[i] = repl[i];


                ++nextPatLevel;
                if ( nextPatLevel == _pats.size() ) {
                    hasMore = true;
                    return;
                }
                // Past the last fact level there is nothing left to bind, so the set is complete.
                if ( _pats.elementAt(nextPatLevel) == fmatch ) {
                    nextPatLevel++;
                    if ( nextPatLevel == _pats.size() ) {
                        hasMore = true;
                        return;
                    }
                }
                // Cleared so the next pass fetches the pattern and fact enumeration for the new
                // level.
                patToMatch = null;

                // save in state what we are depending on
                for ( i = 0; i < replacements.length; ++i )
                    repls[nextPatLevel][i] = replacements[i];

            } // if all matched

        } // for(;;)

    } // checkMore

} // class MultiMatcher
