package ladybug.selenum.isomorph;

import ladybug.engine.Scope;

/**
 * Policy whose colorings follow the structure of the variables: each
 * variable gets its own local coloring, for its element type (a set or
 * scalar) or for its domain and range (a relation or function), linked to
 * the colorings of the earlier variables, refined by the atoms of each
 * value. These are the colorings and updaters of the atomic policy.
 */
public class StructuralPolicy extends AtomicPolicy {

  public StructuralPolicy(Scope scope) {
    super(scope);
  }

} // StructuralPolicy
