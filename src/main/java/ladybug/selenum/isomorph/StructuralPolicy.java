package ladybug.selenum.isomorph;

import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.parse.RelationType;

/**
 * Policy whose colorings follow the structure of the variables: each
 * variable gets its own local coloring, for its element type (a set or
 * scalar) or for its domain and range (a relation or function), linked to
 * the colorings of the earlier variables. Colors are refined by the atoms
 * of each value.
 */
public class StructuralPolicy extends ColorPolicy {

  public StructuralPolicy(Scope scope) {
    super(scope);
  }

  /**
   * Create a Coloring object to be used during isomorphism testing.
   *
   * @param   domain     A SetValue that is the domain of the color set.
   * @return  A Coloring object.
   */
  public Coloring createColoring(SetValue domain) {
    return new LocalColoring(domain, _scope, null, this);
  } //createColoring(SetValue)

  /**
   * Create a Coloring object to be used during isomorphism testing.
   *
   * @param   domain    A SetValue that is the domain of the color set.
   * @param   range     A SetValue that is the range of the color set.
   * @return  A Coloring object.
   */
  public Coloring createColoring(SetValue domain, SetValue range) {
    return new RelLocalColoring(domain, range, _scope, null, this);
  } //createColoring(SetValue, SetValue)

  public Coloring createColoring(RelationType rt) {
    return createColoring(rt.domain().universe(_scope), rt.range().universe(_scope));
  } //createColoring(RelationType)

  /**
   * Create a new Coloring object that extends prevColoring.
   *
   * @param   prevColoring   The previous Coloring object or null if
   *                         this is the first Coloring.
   * @param   domain    A SetValue that is the domain of the color set.
   * @return  A Coloring object.
   */
  public Coloring extend(Coloring prevColoring, SetValue domain) {
    return new LocalColoring(domain, _scope, prevColoring, this);
  } //extend(Coloring, SetValue)

  /**
   * Create a new Coloring object that extends prevColoring.
   *
   * @param   prevColoring   The previous Coloring object or null if
   *                         this is the first Coloring.
   * @param   domain    A SetValue that is the domain of the color set.
   * @param   range     A SetValue that is the range of the color set.
   * @return  A Coloring object.
   */
  public Coloring extend(Coloring prevColoring, SetValue domain, SetValue range) {
    return new RelLocalColoring(domain, range, _scope, prevColoring, this);
  } //extend(Coloring, SetValue, SetValue)

  /**
   * Get an efficient method to update a Coloring: an atomic updater over
   * the coloring's domain, and its range when it has one.
   *
   * @param   base    The Coloring to be updated.
   * @return  A Coloring updater.
   */
  public ColorUpdater chooseUpdater(Coloring base) {
    if (base.range() == null)
      return new AtomicUpdater(base, base.domain());
    else
      return new AtomicUpdater(base, base.domain(), base.range());
  } //chooseUpdater(Coloring)
} // StructuralPolicy
