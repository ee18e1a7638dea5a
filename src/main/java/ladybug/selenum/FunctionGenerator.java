package ladybug.selenum;

import java.util.NoSuchElementException;

import ladybug.engine.FunctionValue;
import ladybug.engine.SetValue;
import ladybug.parse.Type;
import ladybug.selenum.isomorph.Coloring;

/**
 * an interface that has all the methods needed to generate a
 * range of values of a function type, so that other methods (like
 * the Solver, the bounded generators and the isomorphism testers)
 * can use any kind of function generator.
 * A FunctionGenerator writes into a FunctionValue; each call to
 * nextFunction returns that FunctionValue, now filled in with the
 * function found.
 *
 */
public interface FunctionGenerator {

	/**
 	 * Sets the coloring that is updated with each value generated.
	 */
	public void setColoring(Coloring c);

	/**
	  * resets the generator to generate a fresh set of values
	  */
	public void reset();

	/**
	 * forces the generator to terminate producing any further values
	 */
	public void terminate();

	/**
 	 * returns true if the Generator generates at least one more value
	 */
	public boolean hasMoreElements();

	/**
	 * returns the next function value produced by the enumeration, written
	 * into the target value of the generator.
	 * When there are no more values, the enumeration throws NoSuchElementException.
	 */
	public FunctionValue nextFunction() throws NoSuchElementException;

	/**
	 * sets the FunctionValue target for the generator
	 */
	public void setValue(FunctionValue v);

	/**
 	 * restricts the domain elements used to the given set
	 */
	public void setDomain(SetValue dom);

	/**
 	 * restricts the range elements used to the given set
	 */
	public void setRange(SetValue ran);

	/**
 	 * returns the fraction (0 to 1) of the values that have been
	 * generated since the last reset
	 */
	public double pctCompleted();

	/**
	 * Produces the total number of values to be enumerated.
	 */
	public long totalValues();

	/**
	 * Produces the number of values generated; callers use it as an
	 * upper bound on the number of values, and it is at least 1.
	 */
	public long totalGenValues();

	/**
	 * Produces the number of values generated since the last reset.
	 */
	public long valuesGend();

	/**
	 * produces the type generated (a RelationType)
	 */
	public Type typeGenerated();
}
