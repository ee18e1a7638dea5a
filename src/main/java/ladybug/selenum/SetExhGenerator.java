package ladybug.selenum;

import java.util.NoSuchElementException;

import ladybug.engine.FunctionValue;
import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.parse.RelationType;
import ladybug.parse.ScalarType;
import ladybug.parse.SetType;
import ladybug.parse.Type;
import ladybug.parse.Variable;

/**
 * an instance of Generator that exhaustively generates set (of scalar) values.
 * If colorings based on automorphisms are being applied, this will
 * skip any values found that are isomorphic to any previously 
 * generated values. The constructure should only be used for sets
 * of scalar values (passed as a SetType object). The input scope must
 * have a finite universe of values.
 *
 */
public class SetExhGenerator extends Generator implements SetGenerator {
	/**
	 * val is where the bit pattern is written: result itself, or scratch when the domain has gaps
	 * and has to be mapped.
	 */
	private SetValue val,scratch;
	private SetValue result;
	private FunctionValue map;
	private int nextIndex,maxIndex,domSize;
	private int _minCard,_maxCard;
	private boolean mapResult;

	/**
	 * constructs a new instance, using the input value, var and scope.
	 * the given value must be a SetValue of the correct size. The var
	 * must be of type SetType, an instance of SetType. The scalar type
	 * of the SetType must have a finite number of values in 
	 * the given Scope
	 *
	 * @param v  a SetValue that the generator fills in on calls to nextSet
	 * @param var  the Variable bound to the values of the Generator
	 * @param typ  the Type (a SetType) of what the Generator generates
	 * @param scope  The Scope to compute value ranges (of the scalar type within the SetType) in
	 */
	public SetExhGenerator(SetValue v,Variable var, Type typ, Scope scope) {
		super(var,typ);
		SetType st = (SetType) typ;
		ScalarType sct = st.elemType();
		nextIndex = 0;
		domSize = (int) sct.numValues(scope);
		// Each index in [0, maxIndex) is read as a bit mask of members. For example, domSize 3
		// gives 8 subsets, and index 5 is {0,2}. domSize must stay below 31 for 1<<domSize to fit
		// in an int.
		maxIndex = 1 << domSize;
		result = v;
		setTypeGenerated(new SetType(st.elemType()));
		mapResult = false;
		// Maps compact positions 0..domSize-1 onto the real domain elements when the domain is not
		// contiguous.
		map = new FunctionValue(new RelationType(sct,sct,true,true,false,false,false),domSize,domSize);
		scratch = new SetValue(st,domSize);
		val = result;
		_minCard = _maxCard = -1;
		// A new generator is exhausted; hasMoreElements is false until reset() is called.
		terminate();
	}

	/**
 	 * sets the value OK
	 */
	public void setValue(SetValue v) {
		result = v;
		// While mapping is active, val stays on scratch and result is only the target of
		// map.image.
		if (!mapResult)
			val = v;
	}

	/**
	 * sets the domain in SetGenerator interface
	 *
	 */
	public void setDomain(SetValue domain) {
		if (_coloring != null)
			_coloring.resetDomain(domain);
		int i,j;
		int max;
		domSize = domain.card();
		max = domain.maxElem()+1;
		maxIndex = 1<<domSize;
		// A domain with gaps is enumerated over 0..card-1 and then mapped. For example, the domain
		// {1,3} has card 2 and max 4, so j=0→1 and j=1→3, and index 3 yields {1,3}.
		if (domSize != max) {
			val = scratch;
			mapResult = true;
			for (j = i = 0; i < max; i++) {
				if (domain.hasElement(i)) {
					map.addMapping(j,i);
					j++;
				}
			}
		}
		else {
			mapResult = false;
			val = result;
		}
	}

	/**
	 * sets the minimum cardinality of the sets generated
	 */
	public void setMinCard(int c) { _minCard = c;}
	/**
	 * sets the maximum cardinality of the sets generated
	 */
	public void setMaxCard(int c) { _maxCard = c;}

	/**
	 * Resets the generator to produce values all over again from the beginning
	 * of the series of values it produces
	 *
	 */
	public void reset() {nextIndex = 0;}

	/**
	 * Sets the Generator so that no more values are produced. Any calls 
	 * to the nextSet method will result in the generator throwing a 
	 * NoSuchElementException. This is very useful for shutting down a 
	 * generator that is in the middle of producing a series of values
	 */
	public void terminate() {nextIndex = maxIndex;}
		

	/**
	 * returns true if the Generator produces an object for the next
	 * call of nextValue, and false if there are no more objects.
	 * The first call of hasMoreElements is after the constructor is 
	 * called returns true if the object is not an empty range
	 *
	 */
	public boolean hasMoreElements() {
		// Indices whose sets the cardinality limits reject are passed over here, so that true
		// means nextSet has a set to give. A limit of -1 means unset, and a minimum of 0 filters
		// nothing.
		while (nextIndex < maxIndex && ((_minCard > 0 && Value.numbits(nextIndex) < _minCard)
				|| (_maxCard >= 0 && Value.numbits(nextIndex) > _maxCard)))
			nextIndex++;
		return nextIndex < maxIndex;
	}

	/**
	 * returns the next Value produced by the Generator.
	 * When there are no more values, the enumeration throws NoSuchElementException.
	 *
	 */
	public Value nextValue() throws NoSuchElementException {return nextSet();}

	/**
	 * returns the next Set value produced by the enumeration.
	 * When there are no more values, the enumeration throws NoSuchElementException.
	 *
	 */
	public SetValue nextSet() throws NoSuchElementException {
		if (!hasMoreElements())
			throw new NoSuchElementException();
		// setBits overwrites the whole previous content of val with the bits of nextIndex.
		val.setBits(nextIndex);
		nextIndex++;
		if (mapResult)
			map.image(val,result);
		if (_coloring != null)
			_coloring.updateColoring(result);
		return result;
	}

	/**
	 * How many values (of the maxIndex = 1<<domSize) values have been 
	 * generated by the generator so far
	 */
	 public double pctCompleted() { 
		// Guards against dividing by zero.
		if (maxIndex == 0)
			return 1.0;
		return ((double) nextIndex) / ((double) maxIndex); }

	/**
	 * How many values in total are produced by the generator; note that this could
	 * be infinite
	 */
	public long totalValues() {return maxIndex;}
	/**
	 * How many values in total are produced by the generator; note that this could
	 * be infinite. 
	 */
	public long totalGenValues() {
		if (maxIndex <= 0)
			return (long) 1;
		return (long) maxIndex;
	}

	/**
	 * How many values have been generated so far
	 */
	public long valuesGend() {return (long) nextIndex;}


}
