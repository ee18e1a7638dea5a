package ladybug.selenum;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import ladybug.engine.Value;
import ladybug.parse.Type;
import ladybug.parse.Variable;
import ladybug.selenum.isomorph.Coloring;

/**
 * Generator is a generic superclass for all the generator classes.
 * For each type, one or more kinds of generators may be built for
 * enumerating a subset of the total possible values for an unbounded
 * variable of that type.
 * */
public abstract class Generator implements Enumeration {
  private Variable _var;
  private Type typeGend;

  /**
   * Null until setColoring is called; subclasses check for null and then skip coloring updates.
   */
  Coloring _coloring;

  /**
   * Constructs the superclass for a generator of values for variable
   * <em>var</em>, generating values of type <em>typeGenerated</em>.
   * */
  public Generator(Variable var, Type typeGenerated) {
    _var = var;
    // Subclasses may replace this later through setTypeGenerated.
    typeGend = typeGenerated;
  }

  /**
   * Sets the coloring that is updated with each generated value.
   */
  public void setColoring(Coloring coloring) { _coloring = coloring; }

  public Coloring getColoring() { return _coloring; }

  public Variable getVar() { return _var; }

  public Type typeGenerated() { return typeGend; }



  /**
   * Sets the enumerator to restart, proceeding to generate the first
   * of the subset of values it has available.
   * */
  public abstract void reset();

  /**
   * Signals that no remaining values should be generated.
   * */
  public abstract void terminate();

  //implements java.util.Enumeration
  public abstract boolean hasMoreElements();

  /**
   * Causes the next value in a restricted set of possible values to be chosen.
   * @throws NoSuchElementException if no more are possible.
   * */
  public abstract Value nextValue() throws NoSuchElementException;

  //implements java.util.Enumeration
  public Object nextElement() throws NoSuchElementException { return nextValue(); }

  /**
   * Fraction of the values since the last call to reset that have
   * been generated.
   * */
  public abstract double pctCompleted();

  /**
   * Number of values possible since the last call to reset, i.e. the
   * denominator of <code>pctCompleted</code>. */
  public abstract long totalValues();

  /**
   * Total number of values this generator counts as generated.
   * */
  public abstract long totalGenValues();

  /**
   * Number of values that have been generated from the last call to
   * reset(); this is the numerator of <code>pctCompleted()</code>. */
  public abstract long valuesGend();

  // set method for typeGenerated
  protected void setTypeGenerated(Type t) { typeGend = t; }

   /**
    * Performs arithmetic factorial computation.
    * */
   protected static long fact(long base) {
      // Any base below 2 yields 1. The long product silently wraps once base exceeds 20, since 21!
      // is larger than Long.MAX_VALUE.
      long answer = 1;
      for (int i = 2; i <= base; i++) {
	answer *= i;
      }
      return answer;
   }

   /**
    * Exponentiation utility function.
    * */
  protected static long pow(long base, int exponent) {
      // A zero or negative exponent yields 1, e.g. pow(2, 0) == 1 and pow(2, 3) == 8. There is no
      // overflow check: pow(2, 63) wraps to Long.MIN_VALUE and pow(2, 64) to 0.
      long answer = 1;
      for (int i = 0; i < exponent; i++) {
	answer *= base;
      }
      return answer;
   }

  /**
   * Minimum utility function.
   * */
   protected static int min(int i, int j) {
      // On a tie the first argument is returned.
      return (i <= j) ? i : j;
   }
}
