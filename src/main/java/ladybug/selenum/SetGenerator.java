package ladybug.selenum;

import java.util.NoSuchElementException;

import ladybug.engine.SetValue;
import ladybug.parse.Type;
import ladybug.selenum.isomorph.Coloring;

/**
 * an interface that has all the methods needed to generate a
 * range of values of a set type, so that other methods (like
 * the Solver) can use any kind of generator.
 * A SetGenerator writes into a SetValue Value, using the constructor
 * to set the Value to be written into. Each call to the nextSetValue
 * returns the SetValue object, now filled in with the set found
 *
 */
public interface SetGenerator {

	/**
	  * resets the generator to generate a fresh set of values
	  */
	public void reset();

	/**
	 * forces the generator to terminate producing any further values
	 *
	 */
	public void terminate();

	/**
 	 * returns true if the Generator generates at least one more value
	 *
	 */
	public boolean hasMoreElements();

	/**
	 * returns the next set value produced by the enumeration and putting
	 * into the variable bound to the generator in the constructor.
	 * When there are no more values, the enumeration throws NoSuchElementException.
	 *
	 */
	public SetValue nextSet() throws NoSuchElementException;

	/**
 	 * Sets the coloring used to avoid values isomorphic to those previously
	 * generated.
	 *
	 */
	public void setColoring(Coloring c);

	/**
	 * sets the SetValue target for the generator
	 *
	 */
	public void setValue(SetValue tar);

	/**
 	 * resets the domain OK
	 *
	 */
	public void setDomain(SetValue dom);

	/**
	 * sets the minimum cardinality of the sets generated
	 */
	public void setMinCard(int card);

	/**
	 * Sets the maximum cardinality for the values generated
	 */
	public void setMaxCard(int c);

	/**
 	 * returns the percentage (0 to 1) of generated values that
	 * has been tried so far
	 */
	public double pctCompleted();

	/**
	 * Produces the total number of values to be enumerated.
	 * May have infinite range
	 *
	 */
	public long totalValues();

	/**
	 * Produces the number of values actually generated.
	 * May have infinite range
	 *
	 */
	public long totalGenValues();

	/**
	 * Produces the number of values already generated.
	 * May overflow, but OK
	 *
	 */
	public long valuesGend();

	/**
	 * produces the type generated
	 *
	 */
	public Type typeGenerated();
}
