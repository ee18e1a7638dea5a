package ladybug.selenum.isomorph;

import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.parse.RelationType;

/**
 * Factory that decides which Coloring and ColorUpdater classes are used. A chain of colorings is
 * built by passing the previous coloring to extend.
 */
public abstract class ColorPolicy {

  /**
   * A color policy determines how colors are distributed for all objects associated
   * with a particular SynchronizedVector engine.
   */
  protected Scope _scope;

  /**
   * The scope is kept for subclasses, which use it to turn relation types into universe sets.
   */
  public ColorPolicy(Scope scope) {
    _scope = scope;
  } //ColorPolicy(Scope)

  /**
   * Create a Coloring object to be used during isomorphism testing.
   *
   * @param   domain     A SetValue that is the domain of the color set.
   * @return  A newly created Coloring.
   */
  public abstract Coloring createColoring(SetValue domain);

  /**
   * Create a Coloring object to be used during isomorphism testing.
   *
   * @param   domain    A SetValue that is the domain of the color set.
   * @param   range     A SetValue that is the range of the color set.
   * @return  A newly created Coloring.
   */
  public abstract Coloring createColoring(SetValue domain, SetValue range);

  /**
   * Create a Coloring object to be used during isomorphism testing.
   *
   * @param   relType     A RelationType that is the type of
   *                      the relation (or function).
   * @return  A newly created Coloring.
   */
  public abstract Coloring createColoring(RelationType relType);

  /**
   * Extend a Coloring object to be used during isomorphism testing.
   *
   * @param   prevColoring   The previous Coloring object (i.e. - a local color) or null if
   *                         this is the first Coloring.
   * @param   domain         A SetValue that is the domain of the color set.
   * @return  A newly created Coloring.
   */
  public abstract Coloring extend(Coloring prevColoring, SetValue domain);

  /**
   * Extend a Coloring object to be used during isomorphism testing.
   *
   * @param   prevColoring   The previous Coloring object (i.e. - a local color) or null if
   *                         this is the first Coloring.
   * @param   domain         A SetValue that is the domain of the color set.
   * @param   range          A SetValue that is the range of the color set.
   * @return  A newly created Coloring.
   */
  public abstract Coloring extend(Coloring prevColoring, SetValue domain, SetValue range);

  /**
   * Get an efficient method to update a Coloring.
   *
   * @param   base    The Coloring to be updated.
   * @return  An updater for the specified Coloring.
   */
  public abstract ColorUpdater chooseUpdater(Coloring base);
} //class ColorPolicy
