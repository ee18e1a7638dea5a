/*
 * Keeps a named schema: a set of variables plus a list of formulae, each formula tagged with the
 * schema it came from. A schema is built by defining variables, adding local formulae, and either
 * importing another schema (its variables are merged by name and its formulae renamed and copied
 * in) or referencing it (its variables are declared but no formulae are taken). formula() lazily
 * joins the stored formulae into one formula, in a different way for claims than for other
 * schemas. copy() and prime() rebuild a schema by copying variables first, then re-importing its
 * imports, then copying formulae through the resulting renaming; prime() caches its result in
 * _primed.
 */
package ladybug.parse;

import java.util.Enumeration;

public class Schema extends SourceObject {
  private String _name;
  /**
   * Each entry is tagged with the schema that contributed it; computeFormula and bodyString treat
   * a tag equal to this as a local formula.
   */
  protected FormulaList _formulae;
  /**
   * Cache for formula(); addFormula resets it to null so the next formula() call rebuilds it.
   */
  private Formula _formula;
  private VariableList _vars;
  /**
   * Each imported SchemaRef is tagged with Boolean.TRUE when it was imported as const and
   * Boolean.FALSE otherwise.
   */
  private	FormulaList _imports;
  private SchemaList _refs;
  private boolean _isClaim;
  private boolean _isPrime;
  /**
   * Set by prime() before the primed copy is filled in, so a later prime() call during that build
   * returns the same object.
   */
  private Schema _primed;

  public Schema(String name, boolean isClaim) {
    super();

    _isClaim = isClaim;
    _isPrime = false;
    _name = name;
    _formulae = new FormulaList(); // formulae local to this schema
    _vars = new VariableList(); // variables local to this schema 
    _imports = new FormulaList(); // imported schema references
    _refs = new SchemaList(); // referenced schemas
    _formula = null; // computed full formula, once requested
    _primed = null; // pointer to primed schema (if any)
    location = SourceLoc.noLoc;
  }

  public String getName() {
    return _name;
  }
  public FormulaEnumeration formulae() {
    return _formulae.elements();
  }
  /**
   * Built on first request and then reused until addFormula clears the cache.
   */
  public Formula formula() {
    if (_formula == null)
      computeFormula();
    return _formula;
  }
  public VarEnumeration vars() {
    return _vars.elements();
  }
  public Variable findVar(String name) {
    return _vars.findVar(name);
  }
	public Variable findVar(Variable var) {
		return _vars.findVar(var);
	}
	/**
	 * True as soon as any typed variable's type uses the given type; untyped variables are
	 * skipped, and an empty variable list gives false.
	 */
	public boolean usesType(Type type) {
		VarEnumeration ve = vars();
		while (ve.hasMoreElements()) {
			Variable v = ve.nextVar();
			if (v.getType() != null && v.getType().usesType(type))
				return true;
		}
		return false;
	}
  public FormulaEnumeration imports()	{ return _imports.elements(); }

  public boolean isClaim() { return _isClaim; }
  /**
   * Returns false in this class, so the transition-only branches in defineVar, importSchema and
   * prime are skipped for plain schemas.
   */
  public boolean isTransition() { return false; }
  public boolean isPrime() { return _isPrime; }

  public String toString() {
    return headerString() + bodyString();
  }

  /**
   * A name that is already present is not added again: if the old variable has an
   * originallyDefinedAs value the definition is a duplicate, otherwise the new type must be one
   * the old type includes, and the old variable is narrowed to it. For example, an old type A that
   * includes B, redefined as B, leaves one variable of type B.
   */
  void defineVar(Variable v)
  throws TypeConflict, VarConflict {
    Variable v2 = _vars.findVar(v.getName());
    if (v2 != null) {
      if (v2.originallyDefinedAs() != null)
        throw new VarConflict(v, "duplicate definition of %1");
      if (!v2.getType().includes(v.getType()))
        throw new TypeConflict(v2.getType(), v.getType(),
                               "refining variable type from %2 to %1");
      v2.setType(v.getType()); // specialize the type
      return;
    }
    // A variable built for another schema is reported as an internal error, but is still added
    // afterwards.
    if (v.getSchema() != this)
      ErrorReporter.internalError(v.getLocation(), "Mismatch in variable definer");
    _vars.addVar(v);
    // Non-const variables of a transition also need their primed form declared.
    if (isTransition() && !v.isConst())
      _vars.addVar(v.prime());
  }
  /**
   * Resetting the cache first keeps formula() from returning a join that lacks f.
   */
  void addFormula(Formula f)	{
    _formula = null;
    _formulae.addFormula(f, this);
  }
  void importSchema(SchemaRef sr, boolean isConst)
  throws TypeConflict, VarConflict, SchemaConflict	{
    Schema s = sr.getSchema();

    // An invocation brings in only the reference's own formula, and its parameter variables are
    // not merged.
    boolean isInvoc = (sr instanceof Invocation);

		if (!isTransition() && s.isTransition() && !isInvoc)
			throw new SchemaConflict(this, s, "importing a transition %2 into a non-transition %1");
    // A repeated equivalent reference returns early if the new import is const or the earlier one
    // was non-const. Only a non-const import after a const one goes on, e.g. const first (tag
    // TRUE), then non-const: the variables are processed again to add the primes that a const
    // import left out.
    if (_imports.containsEquiv(sr))	{
      if (isConst)
        return; // no new invariant information
      Boolean btag = (Boolean)_imports.equivTag(sr);
      if (!btag.booleanValue())
        return; // already imported in a non-constant context
    }
    // Maps each variable of the imported schema to a term over this schema's variable, and is
    // applied to the imported formulae at the end.
    Renaming renames = new Renaming();

		// typecheck and declare variables used in the imported schema
    VarEnumeration ev = s.vars();
    // First pass handles every variable except partitioning relations; the second pass below
    // handles those, so they are always merged after all other variables.
    while (ev.hasMoreElements()) {
      Variable v = ev.nextVar(), existing;
      // Unless invoking a schema, import input/output varibales directly
      if (v.isParam() && isInvoc)
        continue;
      // skip partitioning relations, which are handled below
      if ((v.getType() != null) && v.getType().isRelation() &&
      ((RelationType)(v.getType())).isPartitioning())
        continue;
      // A same-named variable is merged rather than copied: an untyped side takes the other side's
      // type, and when both are typed and not equivalent the narrower type wins. If neither type
      // includes the other, a TypeConflict is thrown.
      existing = _vars.findVar(v.getName());
      if (existing != null) {
        // if the existing variable is untyped, set it
        if (existing.getType() == null) {
          if (v.getType() != null)
            existing.setType(v.getType());
        }
        // else if the imported variable is untyped, give it the existing type
        else if (v.getType() == null)
          v.setType(existing.getType());
        // else if the existing variable does not use
        // all the info in the new type, set it
        else if (!existing.getType().equiv(v.getType())) {
          if (existing.getType().includes(v.getType()))
            existing.setType(v.getType());
          else {
            if (!v.getType().includes(existing.getType()))
              throw new TypeConflict(existing.getType(), v.getType(),
                                     "importing variable "+v.getName()+
                                     " into "+getName()+
                                     ", was typed as %1, importing type %2");
          }
        }
        // The imported variable now stands for the existing one in renamed formulae.
        renames.put(v, new VarTerm(existing));
        // A const import freezes the variable: if it can be made const it is, otherwise an
        // equality between it and its prime is added, tagged with the imported schema.
        if (isConst && !existing.isConst()) {
          if (existing.isConstable())
            existing.makeConst();
          else {
            Variable vPrime = existing.prime();
            Formula f = new Comparison(
                new VarTerm(existing, sr.getLocation()),
                new VarTerm(vPrime, sr.getLocation()),
                BinaryOperator.findOperator(sym.EQ));
            _formulae.addFormula(f, s);
          }
        } else if (!existing.isConst() && isTransition()) {
          // In a transition, a const imported variable freezes the existing one in the same way,
          // while a non-const one needs the existing variable's prime to be declared.
          if (v.isConst()) {
            if (existing.isConstable())
              existing.makeConst();
            else {
              Variable vPrime = existing.prime();
              Formula f = new Comparison(
                  new VarTerm(existing, sr.getLocation()),
                  new VarTerm(vPrime, sr.getLocation()),
                  BinaryOperator.findOperator(sym.EQ));
              _formulae.addFormula(f, s);
            }
          } else {
            // The check keeps the primed variable from being declared twice when several imports
            // share it.
            if (!_vars.contains(existing.prime()))
              _vars.addVar(existing.prime());
            // Only an imported transition has primed occurrences in its formulae that need
            // mapping.
            if (s.isTransition())
              renames.put(v.prime(), new VarTerm(existing.prime()));
          }
        }
        continue;
      }
      // Else add a copy of the variable
      Variable vCopy = v.copyForSchema(this);
      // A variable with no same-named match is copied into this schema and mapped to the copy.
      _vars.addVar(vCopy);
      renames.put(v, new VarTerm(vCopy));
      if (isConst && !vCopy.isConst()) {
        if (vCopy.isConstable())
          vCopy.makeConst();
        else {
          Variable vPrime = vCopy.prime();
          Formula f = new Comparison(
              new VarTerm(vPrime, sr.getLocation()),
              new VarTerm(vCopy, sr.getLocation()),
              BinaryOperator.findOperator(sym.EQ));
          _formulae.addFormula(f, s);
        }
      } else if (!vCopy.isConst() && isTransition()) {
        // A copy that is non-const while its source is const is reported as an internal error.
        if (v.isConst())
          ErrorReporter.internalError(sr.getLocation(),
                                      "inconsistency in const-ness of "+v.getName());
        _vars.addVar(vCopy.prime());
        renames.put(v.prime(), new VarTerm(vCopy.prime()));
      }
    }
    
    // process partitioning relations
    ev = s.vars();
    // Same merge as the first pass, applied only to partitioning relation variables.
    while (ev.hasMoreElements()) {
      Variable v = ev.nextVar(), existing;
      // Unless we're invoking a schema, import output varibales directly
      if (v.isParam() && isInvoc)
        continue;
      // Untyped variables and non-relation or non-partitioning types were handled in the first
      // pass.
      if ((v.getType() == null) || !(v.getType().isRelation()) ||
      !((RelationType)(v.getType())).isPartitioning())
        continue;
      existing = _vars.findVar(v.getName());
      if (existing != null) {
        // if the existing variable is untyped, set it
        if (existing.getType() == null) {
          if (v.getType() != null)
            existing.setType(v.getType());
        }
        // else if the imported variable is untyped, give it the existing type
        else if (v.getType() == null)
          v.setType(existing.getType());
        // else if the existing variable does not use
        // all the info in the new type, set it
        else if (!existing.getType().equiv(v.getType())) {
          if (existing.getType().includes(v.getType()))
            existing.setType(v.getType());
          else {
            if (!v.getType().includes(existing.getType()))
              throw new TypeConflict(existing.getType(), v.getType(),
                                     "importing variable "+v.getName()+
                                     " into "+getName()+
                                     ", was typed as %1, importing type %2");
          }
        }
        renames.put(v, new VarTerm(existing));
        if (isConst && !existing.isConst()) {
          if (existing.isConstable())
            existing.makeConst();
          else {
            Variable vPrime = existing.prime();
            Formula f = new Comparison(
                new VarTerm(existing, sr.getLocation()),
                new VarTerm(vPrime, sr.getLocation()),
                BinaryOperator.findOperator(sym.EQ));
            _formulae.addFormula(f, s);
          }
        } else if (!existing.isConst() && isTransition()) {
          if (v.isConst()) {
            if (existing.isConstable())
              existing.makeConst();
            else {
              Variable vPrime = existing.prime();
              Formula f = new Comparison(
                  new VarTerm(existing, sr.getLocation()),
                  new VarTerm(vPrime, sr.getLocation()),
                  BinaryOperator.findOperator(sym.EQ));
              _formulae.addFormula(f, s);
            }
          } else {
            if (!_vars.contains(existing.prime()))
              _vars.addVar(existing.prime());
            if (s.isTransition())
              renames.put(v.prime(), new VarTerm(existing.prime()));
          }
        }
        continue;
      }
      // Else add a copy of the variable
      Variable vCopy = v.copyForSchema(this);
      _vars.addVar(vCopy);
      renames.put(v, new VarTerm(vCopy));
      if (isConst && !vCopy.isConst())
        {
          if (vCopy.isConstable())
            vCopy.makeConst();
          else {
            Variable vPrime = vCopy.prime();
            Formula f = new Comparison(
                new VarTerm(vPrime, sr.getLocation()),
                new VarTerm(vCopy, sr.getLocation()),
                BinaryOperator.findOperator(sym.EQ));
            _formulae.addFormula(f, s);
          }
        } else if (!vCopy.isConst() && isTransition()) {
          if (v.isConst())
            ErrorReporter.internalError(sr.getLocation(),
                                        "inconsistency in const-ness of "+v.getName());
          _vars.addVar(vCopy.prime());
          renames.put(v.prime(), new VarTerm(vCopy.prime()));
        }
    }

		// if not invoking, copy the formula of the referenced schema
    if (!isInvoc) {
      // Every formula of the imported schema is renamed onto this schema's variables and tagged
      // with the imported schema, so it counts as non-local.
      FormulaEnumeration ef = s.formulae();
      while (ef.hasMoreElements()) {
        Formula f = ef.nextFormula();
        f = f.rename(renames);
        // For a non-const import into a transition, primable formulae are also added in primed
        // form, tagged with the primed imported schema.
        _formulae.addFormula(f, s);
        if (isTransition() && !isConst && f.isPrimable())
          _formulae.addFormula(f.prime(), s.prime());
      }
    }
		// if invoking, just copy in the standard invocation formula
    else {
			// Only the reference's own formula is renamed and added; the invoked schema's body is
			// not copied.
			Formula f = sr.formula();
      f = f.rename(renames);
      _formulae.addFormula(f, s);
		}
    // Recording the const flag lets the duplicate check above, copyVars, prime and bodyString
    // recover how the schema was imported.
    _imports.addFormula(sr, isConst ? Boolean.TRUE : Boolean.FALSE);
  }
  /**
   * Declares the non-parameter variables of a referenced schema, merging types by name as
   * importSchema does, but adds no formulae, primes or const constraints. It does nothing if an
   * equivalent reference was already imported or the schema was already referenced.
   */
  void refSchema(SchemaRef sr)
  throws TypeConflict, VarConflict, SchemaConflict {
    if (_imports.containsEquiv(sr))
      return;
    Schema s = sr.getSchema();
    // _refs stops the same schema being processed twice, even through different references.
    if (_refs.contains(s))
      return;
    
    // declare non-partition relation variables used in the imported schema
    VarEnumeration ev = s.vars();
    while (ev.hasMoreElements()) {
      Variable v = ev.nextVar();
      // Skip input/outputs
      if (v.isParam())
        continue;
      // skip partitioning relations, which are handled below
      if ((v.getType() != null) && v.getType().isRelation() &&
      ((RelationType)(v.getType())).isPartitioning())
        continue;
      Variable existing = _vars.findVar(v.getName());
      if (existing != null) {
        // if the existing variable is untyped, set it
        if (existing.getType() == null) {
          if (v.getType() != null)
            existing.setType(v.getType());
        }
        // else if the imported variable is untyped, give it the existing type
        else if (v.getType() == null)
          v.setType(existing.getType());
        // else if the existing variable does not use
        // all the info in the new type, set it
        else if (!existing.getType().equiv(v.getType())) {
          if (existing.getType().includes(v.getType()))
            existing.setType(v.getType());
          else {
            if (!v.getType().includes(existing.getType()))
              throw new TypeConflict(existing.getType(), v.getType(),
                                     "importing variable "+v.getName()+
                                     " into "+getName()+
                                     ", was typed as %1, importing type %2");
          }
        }
      }
      else {
        // Else add a copy of the variable
        Variable vCopy = v.copyForSchema(this);
        _vars.addVar(vCopy);
      }
    }

    // declare partition relation variables used in the imported schema
    ev = s.vars();
    // Second pass, for partitioning relation variables only, so these are declared after all other
    // variables.
    while (ev.hasMoreElements()) {
      Variable v = ev.nextVar();
      // Skip input/outputs
      if (v.isParam())
        continue;
      // skip non partitioning relations, which are handled above
      if ((v.getType() == null) || !(v.getType().isRelation()) ||
      !((RelationType)(v.getType())).isPartitioning())
        continue;
      Variable existing = _vars.findVar(v.getName());
      if (existing != null) {
        // if the existing variable is untyped, set it
        if (existing.getType() == null) {
          if (v.getType() != null)
            existing.setType(v.getType());
        }
        // else if the imported variable is untyped, give it the existing type
        else if (v.getType() == null)
          v.setType(existing.getType());
        // else if the existing variable does not use
        // all the info in the new type, set it
        else if (!existing.getType().equiv(v.getType())) {
          if (existing.getType().includes(v.getType()))
            existing.setType(v.getType());
          else {
            if (!v.getType().includes(existing.getType()))
              throw new TypeConflict(existing.getType(), v.getType(),
                                     "importing variable "+v.getName()+
                                     " into "+getName()+
                                     ", was typed as %1, importing type %2");
          }
        }
      }
      else {
        // Else add a copy of the variable
        Variable vCopy = v.copyForSchema(this);
        _vars.addVar(vCopy);
      }
    }
    // Recorded only after both passes finish, so a TypeConflict thrown above leaves the schema
    // unrecorded.
    _refs.addSchema(s);
  }

  /**
   * copyVars must run first because copyFormulae needs the renaming it returns.
   */
  public Schema copy(String name)	{
    Schema s = new Schema(name, _isClaim);
    Renaming r = s.copyVars(this);
    s.copyFormulae(this, r);
    return s;
  }
  /**
   * Every import of sch is applied again here with the given const flag, and its own recorded
   * flags are ignored.
   */
  void copyImports(Schema sch, boolean asConst)
  throws VarConflict, SchemaConflict, TypeConflict {
    for (Enumeration se = sch.imports();
    se.hasMoreElements();
    ) {
      SchemaRef imp = (SchemaRef) se.nextElement();
      importSchema(imp, asConst);
    }
  }
  /**
   * Walks sch's imports, not its refs, and references each one through refSchema.
   */
  void copyRefs(Schema sch)
  throws VarConflict, SchemaConflict, TypeConflict {
    for (Enumeration se = sch.imports();
    se.hasMoreElements();
    ) {
      SchemaRef ref = (SchemaRef) se.nextElement();
      refSchema(ref);
    }
  }
  /**
   * A formula that, after renaming, is equivalent to one already held is skipped. A formula local
   * to sch becomes local to this schema, and any other keeps its original tag.
   */
  void copyFormulae(Schema sch, Renaming r) {
    FormulaEnumeration ef = sch._formulae.elements();
    while (ef.hasMoreElements()) {
      Formula f = ef.nextFormula();
      Formula renamed = f.rename(r);
      if (_formulae.containsEquiv(renamed))
        continue;
      Object tag = sch._formulae.tag(f);
      if (tag == sch)
        _formulae.addFormula(renamed, this);
      else
        _formulae.addFormula(renamed, tag);
    }
  }
  /**
   * Works in four phases in a fixed order. It first copies sch's own variables other than
   * partitioning relations, then the partitioning relations, then re-imports sch's imports with
   * their recorded const flags so imported variables are recreated here. Last, it maps each
   * imported non-parameter variable by name onto the one that import produced.
   */
  Renaming copyVars(Schema schema) {
    Variable v, existing, vbase, existingBase;
    Renaming r = new Renaming();

    // first copy the primitive base vars and their primes
    VarEnumeration ev = schema._vars.elements();
    while (ev.hasMoreElements()) {
      v = ev.nextVar();
      if (v.originallyDefinedAs() != null)
        continue; // imported vars taken care of later
      if ((v.getType() != null) && v.getType().isRelation() &&
      ((RelationType)(v.getType())).isPartitioning())
        continue;
      // A primed or intermediate variable needs its unprimed base declared in this schema first.
      if (v.isPrime() || v.isIntermed()) {
        vbase = v.unprime();
        existingBase = findVar(vbase);
        if (existingBase == null) {
          existingBase = vbase.copyForSchema(this);
          _vars.addVar(existingBase);
        }
      }
      // Variables that already exist here, for example a prime added along with its base, are
      // reused rather than copied again.
      existing = findVar(v);
      if (existing == null) {
        existing = v.copyForSchema(this);
        _vars.addVar(existing);
      }
      r.put(v, new VarTerm(existing));
    }

    // now copy the partitioning relation variables
    ev = schema._vars.elements();
    while (ev.hasMoreElements()) {
      v = ev.nextVar();
      if (v.originallyDefinedAs() != null)
        continue; // imported vars taken care of later
      if ((v.getType() == null) || !(v.getType().isRelation()) ||
      !((RelationType)(v.getType())).isPartitioning())
        continue;
      existing = findVar(v);
      if (existing == null) {
        existing = v.copyForSchema(this);
        _vars.addVar(existing);
      }
      r.put(v, new VarTerm(existing));
    }
    Enumeration es = schema._imports.elements();
    while (es.hasMoreElements()) {
      SchemaRef i = (SchemaRef) es.nextElement();
      Boolean isConst = (Boolean) schema._imports.tag(i);
      try {
        // Import conflicts are not expected when copying a schema that already imported cleanly,
        // so ParseError is turned into an internal error.
        importSchema(i, isConst.booleanValue());
      } catch (ParseError pe) {
        ErrorReporter.internalError(getLocation(), pe);
      }
    }
    ev = schema._vars.elements();
    while (ev.hasMoreElements()) {
      v = ev.nextVar();
      if (v.originallyDefinedAs() == null)
        continue;
      if (v.isParam())
        continue;
      // A name not found here means the re-import did not recreate the variable, which is reported
      // as an internal error.
      existing = findVar(v.getName());
      if (existing == null) {
        ErrorReporter.internalError(getLocation(),
                                    "expected to find the variable "+v.getName()+
                                    " in new schema "+getName());
      }
      r.put(v, new VarTerm(existing));
    }
    return r;
  }
  public Schema prime() {
    // A transition cannot be primed, so callers get null.
    if (isTransition()) { // can't prime a transition
      return null;
    }
    // already primed it, return prior value
    if (_primed != null)	
      return _primed;
    // The primed copy keeps the name with a trailing quote and the same claim flag.
    Schema s = new Schema(getName()+"'", _isClaim);
    Renaming r = new Renaming();
    _primed = s;
    s._isPrime = true;
    Variable copy, v;

    // first copy the base non-relational vars and their primes
    VarEnumeration ev = _vars.elements();
    while (ev.hasMoreElements()) {
      v = ev.nextVar();
      if (v.originallyDefinedAs() != null)
        continue; // imported vars taken care of later
      if ((v.getType() != null) && v.getType().isRelation() &&
      ((RelationType)(v.getType())).isPartitioning())
        continue;
      copy = v.copyForSchema(s);
      // A non-const variable is replaced by its primed copy, and the rename key becomes the
      // original's prime, matching the primed formulae renamed below. A const variable keeps its
      // unprimed name on both sides.
      if (!copy.isConst()) {
        copy = copy.prime();
        v = v.prime();
      }
      s._vars.addVar(copy);
      r.put(v, new VarTerm(copy));
    }

    // now copy the partition relation vars
    ev = _vars.elements();
    while (ev.hasMoreElements()) {
      v = ev.nextVar();
      if (v.originallyDefinedAs() != null)
        continue; // imported vars taken care of later
      if ((v.getType() == null) || !(v.getType().isRelation()) ||
      !((RelationType)(v.getType())).isPartitioning())
        continue;
      copy = v.copyForSchema(s);
      if (!copy.isConst()) {
        copy = copy.prime();
        v = v.prime();
      }
      s._vars.addVar(copy);
      r.put(v, new VarTerm(copy));
    }
    Enumeration es = _imports.elements();
    while (es.hasMoreElements()) {
      SchemaRef i = (SchemaRef) es.nextElement();
      Boolean isConst = (Boolean) _imports.tag(i);
      try {
        // Imports are redone as primed references with the same const flag, so imported variables
        // appear in primed form in the new schema.
        s.importSchema((SchemaRef)(i.prime()), isConst.booleanValue());
      } catch (ParseError pe) {
        ErrorReporter.internalError(getLocation(), pe);
      }
    }
    ev = _vars.elements();
    while (ev.hasMoreElements()) {
      v = ev.nextVar();
      if (v.originallyDefinedAs() == null)
        continue;
      // For a non-const imported variable the mapping goes from its prime to the copy's prime. If
      // the unprimed name was found its prime is used, otherwise the primed name is looked up.
      Variable existing = s._vars.findVar(v.getName());
      if (!v.isConst()) {
        v = v.prime();
        if (existing == null)
          existing = s._vars.findVar(v.getName());
        else
          existing = existing.prime();
      }
      if (existing == null) {
        ErrorReporter.internalError(getLocation(),
                                    "Expected a copy of " + v.getName() +
                                    " for primed " + getName());
      }
      r.put(v, new VarTerm(existing));
    }
    FormulaEnumeration ef = _formulae.elements();
    while (ef.hasMoreElements())	{
      Formula f = ef.nextFormula();
      // The tag is looked up for the stored formula, before it is primed.
      Object tag = _formulae.tag(f);

      // Only primable formulae are primed.
      if (f.isPrimable())
        f = f.prime();
      // Renaming after priming turns the original's primed variables into the new schema's copies,
      // e.g. a non-const x becomes x' and is mapped to the copy's x'.
      Formula renamed = f.rename(r);
      if (s._formulae.containsEquiv(renamed))
        continue;
      // As in copyFormulae, formulae local to this schema become local to the copy, and any other
      // keeps its tag.
      if (tag == this)
        s._formulae.addFormula(renamed, s);
      else
        s._formulae.addFormula(renamed, tag);
    }
    return s;
  }

  /**
   * For a plain schema, all formulae are instantiated for this schema and joined in list order,
   * with the constant true when there are none. For a claim, local formulae and inherited ones are
   * joined separately and then combined.
   */
  private void computeFormula() {
    _formula = null;
    FormulaEnumeration ef = formulae();
    if (isClaim()) {
      Formula base = null, local = null;
      while (ef.hasMoreElements()) {
        Formula f = ef.nextFormula();
        // Every tag must be a Schema here or the cast fails.
        Schema tag = (Schema) _formulae.tag(f);
        f = f.instantiate(this);
        if (tag == this) {
          if (local == null)
            local = f;
          else
            local = new CompoundFormula(local, f, true);
        }
        else {
          if (base == null)
            base = f;
          else
            base = new CompoundFormula(base, f, true);
        }
      }
      // With no local part the result is the inherited part, or the constant true when both parts
      // are empty, and with no inherited part it is the local part. When both exist, the negated
      // inherited part is combined with the local part, passing false where every other join
      // passes true.
      if (local == null) {
        if (base == null)
          base = new ConstantFormula(true, SourceLoc.noLoc);
        _formula = base;
      }
      else if (base == null)
        _formula = local;
      else
        _formula = new CompoundFormula(base.negated(), local, false);
    }
    else {
      while (ef.hasMoreElements()) {
        Formula f = ef.nextFormula();
        if (_formula == null)
          _formula = f.instantiate(this);
        else
          _formula = new CompoundFormula(_formula, f.instantiate(this), true);
      }
      if (_formula == null)
        _formula = new ConstantFormula(true, SourceLoc.noLoc);
    }
  }

  /**
   * Claims print with a "::" separator and all other schemas with " = ".
   */
  protected String headerString() {
    return _name + (isClaim() ? ":: " : " = ");
  }

  /**
   * Prints the declaration part as "[", then the imports, a "|" line, the local formulae, and "]".
   */
  protected String bodyString() {
    String s = "[" + Tree.linesep();

    // var defns for this schema
    VarEnumeration ev = _vars.elements();
    while (ev.hasMoreElements()) {
      Variable v = ev.nextVar();
      // Lists only typed variables declared here: those with an originallyDefinedAs value, primes
      // of such variables, and parameters are left out.
      if (v.getType() != null
          && v.originallyDefinedAs() == null
          && !(v.isPrime() && (v.unprime().originallyDefinedAs() != null))
          && !v.isParam())	{
        s += "  " + (v.isConst() ? "const " : "") + v.getName()
        + " : " + v.getType().toString() + Tree.linesep();
      }
    }

    // imported schemas
    Enumeration es = _imports.elements();
    while (es.hasMoreElements())	{
      SchemaRef sc = (SchemaRef) es.nextElement();
      s += "  ";
      // Imports made as const are printed with a "const " prefix.
      Boolean isConst = (Boolean) _imports.tag(sc);
      if (isConst.booleanValue())
        s += "const ";
      s += sc.toString() + Tree.linesep();
    }
    s += "|" + Tree.linesep();

    // local formulae
    FormulaEnumeration ef = formulae();
    while (ef.hasMoreElements()) {
      Formula f = ef.nextFormula();
      // Formulae that came from imported schemas are not printed; the import lines above stand for
      // them.
      if (_formulae.tag(f) == this)
        s += "  " + f.toString() + Tree.linesep();
    }
    return s + "]";
  }

  /**
   * Clears the cached combined formula as well as each stored formula, because the combined one
   * holds its own estimates.
   */
  public void clearEstimates() {
    if (_formula != null)
      _formula.clearEstimates();
    FormulaEnumeration fe = formulae();
    while (fe.hasMoreElements())
      fe.nextFormula().clearEstimates();
  }
}
