package ladybug.selenum;

import java.util.NoSuchElementException;

import ladybug.engine.ScalarValue;
import ladybug.engine.SetValue;
import ladybug.parse.Type;
import ladybug.selenum.isomorph.Coloring;

/**
 * an interface that has all the methods needed to generate a
 * range of values of a scalar type, so that other methods (like
 * the Solver and the bounded scalar generator) can use any kind
 * of scalar generator.
 * A ScalarGenerator writes into a ScalarValue; each call to
 * nextScalar returns that ScalarValue, now holding the element found.
 *
 */
public interface ScalarGenerator {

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
	 * returns the next scalar value produced by the enumeration, written
	 * into the target value of the generator.
	 * When there are no more values, the enumeration throws NoSuchElementException.
	 */
	public ScalarValue nextScalar() throws NoSuchElementException;

	/**
 	 * Sets the coloring that is updated with each value generated.
	 */
	public void setColoring(Coloring c);

	/**
	 * sets the ScalarValue target for the generator
	 */
	public void setValue(ScalarValue tar);

	/**
 	 * restricts the elements generated to the given set
	 */
	public void setDomain(SetValue dom);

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
	 * Produces the number of values generated; it is at least 1.
	 */
	public long totalGenValues();

	/**
	 * Produces the number of values generated since the last reset.
	 */
	public long valuesGend();

	/**
	 * produces the type generated
	 */
	public Type typeGenerated();
}
