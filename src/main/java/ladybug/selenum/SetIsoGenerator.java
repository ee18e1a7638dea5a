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
import ladybug.selenum.isomorph.Coloring;

/**
 * an instance of Generator that generates set (of scalar) values.
 * If colorings based on automorphisms are being applied, this will
 * skip any values found that are isomorphic to any previously 
 * generated values. The constructure should only be used types of 
 * sets (passed as a SetType). The input scope must
 * have a finite universe of values.
 *
 */
public class SetIsoGenerator extends Generator implements SetGenerator {
	private Coloring _baseColoring,_useColoring;
	private SetValue _domain,_fullDomain;
	private SetValue val,scratch;
	private SetValue result;
	private FunctionValue map;
	/**
	 * _colors holds one color per compact position. Class i covers positions firstElem[i] to
	 * firstElem[i]+colorSizes[i]-1.
	 */
	private int[] _colors,colorSizes,firstElem;
	private int nextIndex,maxIndex,domSize,numElems;
	private int _minCard,_maxCard,numColors;
	private boolean mapResult,computed;

	/**
	 * constructs a new instance, using the input value, var, type and scope, 
	 * and Coloring used for this generation. 
	 * the given value must be a SetValue of the correct size. The type
	 * must be an instance of SetType. The scalar type
	 * of the SetType must have a finite number of values in 
	 * the given Scope
	 *
	 * @param v  a SetValue that the generator fills in on calls to nextSet
	 * @param var  the Variable bound to the values of the Generator
	 * @param t  the type of the Generator (a SetType)
	 * @param scope  The Scope to compute value ranges (of the scalar type within the SetType) in
	 * @param baseColoring a base coloring for the generator
	 */
	public SetIsoGenerator(SetValue v,Variable var, Type t,Scope scope,Coloring baseColoring) {
		super(var,t);
		ScalarType etype = ((SetType) t).elemType();
		nextIndex = 0;
		domSize = (int) etype.numValues(scope);
		_fullDomain = etype.universe(scope);
		_domain = _fullDomain;
		_colors = new int[domSize];
		colorSizes = new int[domSize];
		firstElem = new int[domSize];
		result = v;
		mapResult = false;
		numElems = domSize;
		// This is only a placeholder; reset() computes the real count.
		maxIndex = domSize;
		map = new FunctionValue(new RelationType(etype,etype,true,true,false,false,false),domSize,domSize);
		scratch = new SetValue(new SetType(etype),scope);
		val = result;
		_baseColoring = baseColoring;
		if (_baseColoring == null)
			_useColoring = null;
		else
			_useColoring = _baseColoring.findRelatedColoring(_domain);
		_maxCard = _minCard = -1;
		// The generator starts exhausted; nothing is produced until setDomain or reset is called.
		terminate();
	}

	/**
	 * sets the current Value
	 */
	public void setValue(SetValue v) {result = v; if (!mapResult) val = v;}


	/**
 	 * sets the Domain for the generator
	 */
	public void setDomain(SetValue domain) {
		numElems = domain.card();
		// An empty domain yields exactly one value, the empty set, because reset sets maxIndex to
		// 1.
		if (numElems == 0) { /* should only be when the domain is reset t emptuy list */
			domSize = 0;
			mapResult = false;
			_domain = null;
			val = result;
			reset();
			return;
		}
		domSize = domain.maxElem()+1;
		if (domSize != numElems) { // if domSize == num elems, we dont need a map
			mapResult = true;
			_domain = domain;
			val = scratch;
			// Compact position j maps to the j-th member of the domain. For example, {0,2,5} gives
			// 0→0, 1→2 and 2→5.
			for (int j = 0,i = 0; i < domSize; i++) {
				if (domain.hasElement(i)) {
					map.addMapping(j,i);
					j++;
				}
			}
		}
		else {
			mapResult = false;
			_domain = _fullDomain;
			val = result;
		}
		// This runs after _domain is chosen, because both colorings are rebuilt from it.
		if (_coloring != null)
			_coloring.resetDomain(_domain);
		if (_baseColoring != null)
			_useColoring = _baseColoring.findRelatedColoring(_domain);
		reset();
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
	 * Resets the generator to produce values all over again from the 
	 * beginning of the series of values it produces
	 *
	 */
	public void reset() {
		nextIndex = 0;
		// Drops any set cached by computeNextSet, since the indexing starts over.
		computed = false;
		if (domSize == 0) {
			/* no reason to do pain isomorphism computations for empty domain */
			/* and having numColors = 0 messes up the check in computeNextSet */
			maxIndex = 1;
			return;
		}
		// With no coloring, all elements form one class, so sets differ only by size. This gives
		// numElems+1 values; for example, 4 elements give 5 sets.
		if (_useColoring == null) { // no isomorphism defs
			int i;
			for (i = 0; i < numElems; i++) 
				_colors[i] = 0;
			maxIndex = numElems+1;
			numColors = 1;
			colorSizes[0] = numElems;
			return;
		}
		/* this makes a difference, too, in what states are generated and what not */
		_useColoring.coloring(_domain,_colors);
		int i;
		numColors = 1;
		colorSizes[0] = 1;
		firstElem[0] = 0;
		maxIndex = 1;
		// For example, colors [0,0,1,1,1] give class sizes 2 and 3, firstElem 0 and 2, and
		// maxIndex (2+1)*(3+1) = 12.
		for (i = 1; i < numElems; i++) {
			if (_colors[i-1] != _colors[i]) {
				maxIndex *= (colorSizes[numColors-1]+1);
				colorSizes[numColors] = 1;
				firstElem[numColors] = i;
				numColors++;
			}
			else
				colorSizes[numColors-1]++;
		}
		maxIndex *= (colorSizes[numColors-1]+1);
	}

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
	public boolean hasMoreElements() {return computeNextSet();}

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
		// hasMoreElements and nextSet share the cached set, so calling both advances the index
		// only once.
		if (!computeNextSet())
			throw new NoSuchElementException();
		computed = false;
		if (mapResult)
			map.image(val,result);
		if (_coloring != null)
			_coloring.updateColoring(result);
		return result;
	}

	/**
	 * decodes nextIndex as a mixed-radix number, one digit per color
	 * class, each digit giving how many elements of that class are in the set
	 */
	private boolean computeNextSet() {
		// computed stays true until nextSet consumes the cached set.
		if (computed)
			return true;
		// A rejected set moves on to the next index, and the search returns false once maxIndex is
		// reached.
		do {
			if (nextIndex == maxIndex)
				return false;
			int bts = nextIndex;
			val.init();
			// Example with sizes 2 and 3 at index 7: 7%3 = 1 adds bit 0. Then 7/3 = 2, and 2%4 = 2
			// adds 3<<2, giving {0,2,3}. A class always fills its lowest positions first, so only
			// one set per count per class appears.
			for (int i = 0; bts != 0 && i < numColors; bts /= colorSizes[i]+1,i++) {
				int rem = bts % (colorSizes[i]+1);
				if (rem != 0) {
					int m = (1<<rem) - 1;
					val.addBits(m<<firstElem[i]);
				}
			}
			nextIndex++;
		} while ((_minCard > 0 && val.card() < _minCard) || (_maxCard >= 0 && val.card() > _maxCard));
		computed = true;
		return true;
	}

	/**
	 * How many values (of the maxIndex = 1<<domSize) values have been 
	 * generated by the generator so far
	 */
	 public double pctCompleted() { 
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
