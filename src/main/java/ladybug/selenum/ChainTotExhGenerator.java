package ladybug.selenum;

import java.util.NoSuchElementException;

import ladybug.engine.FunctionValue;
import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.parse.ChainType;
import ladybug.parse.RelationType;
import ladybug.parse.ScalarType;
import ladybug.parse.SetType;
import ladybug.parse.Type;
import ladybug.parse.Variable;

/**
 * Exhaustive generator for total chains over the elements of one type:
 * every ordering x1 ... xn of all the allowed elements, held as the
 * function that maps each x(j) to x(j+1) and the tail xn to itself.
 * The orderings are generated in lexicographic order, n! of them (one,
 * the empty chain, when no element is allowed).
 **/
public class ChainTotExhGenerator extends Generator implements FunctionGenerator {
	private FunctionValue	result;		// the value written into
	private ScalarType		etype;		// the type of the elements
	private SetValue		domSet;		// the elements allowed by setDomain
	private SetValue		ranSet;		// the elements allowed by setRange
	private SetValue		allowed;	// the elements of every chain
	private int[]			elems;		// the allowed elements, in increasing order
	private int				numElems;	// number of allowed elements
	private int[]			perm;		// the current chain, as positions in elems
	private long			nextIndex;	// index of next value to be gend
	private long			maxIndex;	// # of values that will be gend

	public ChainTotExhGenerator(FunctionValue val, Variable var, Type type, Scope sc) {
		super(var, type);

		result = val;
		// isChain and head/tail need the chain support of the value
		result.supportChain();
		RelationType rt = (RelationType)type;
		etype = rt.domain();

		int size = (int)etype.numValues(sc);
		SetType st = new SetType(etype);
		domSet = new SetValue(st, size);
		domSet.fullSet();
		ranSet = new SetValue(st, size);
		ranSet.fullSet();
		allowed = new SetValue(st, size);
		elems = new int[size];
		perm = new int[size];
		computeElems();

		setTypeGenerated(new ChainType(etype, true));

		// Starts exhausted: hasMoreElements() stays false until reset() is called.
		terminate();
	}

	public void reset() {
		nextIndex = 0;
		for (int i = 0; i < numElems; i++) {
			perm[i] = i;
		}
	}

	public void terminate() {
		nextIndex = maxIndex;
	}

	public boolean hasMoreElements() {
		return (nextIndex < maxIndex);
	}

	public Value nextValue() throws NoSuchElementException {
		return nextFunction();
	}

	public FunctionValue nextFunction() throws NoSuchElementException {
		if (nextIndex >= maxIndex) {
			throw new NoSuchElementException();
		}
		// The first value is the identity ordering; each later one is the next
		// permutation in lexicographic order.
		if (nextIndex > 0) {
			nextPermutation();
		}
		nextIndex++;

		ChainExhGenerator.buildChain(result, elems, perm, numElems);

		if (_coloring != null) {
			_coloring.updateColoring(result);
		}
		return result;
	}

	public void setValue(FunctionValue v) {
		result = v;
		result.supportChain();
	}

	/**
	 * the chains run through exactly the elements of dom.
	 **/
	public void setDomain(SetValue dom) {
		if (_coloring != null) {
			_coloring.getPrevColoring().resetDomain(dom);
		}
		domSet = dom;
		computeElems();
	}

	/**
	 * restricts the elements of the chains to those of ran as well.
	 **/
	public void setRange(SetValue ran) {
		if (_coloring != null) {
			_coloring.resetDomain(ran);
		}
		ranSet = ran;
		computeElems();
	}

	//------------------------------------------------------------------
	// code below reports information on the progress of generation

	public double pctCompleted() {
		if (maxIndex == 0) {
			return 1;
		} else {
			return (double)nextIndex / (double)maxIndex;
		}
	}

	public long totalValues() {
		return maxIndex;
	}

	public long totalGenValues() {
		if (maxIndex == 0) {
			return 1;
		} else {
			return maxIndex;
		}
	}

	public long valuesGend() {
		return nextIndex;
	}

	//------------------------------------------------------------------

	/**
	 * Standard next permutation: find the last ascent, swap its left end
	 * with the smallest larger entry to its right, and reverse the suffix.
	 */
	private void nextPermutation() {
		int i = numElems - 2;
		while (i >= 0 && perm[i] > perm[i+1]) {
			i--;
		}
		if (i < 0) {
			throw new NoSuchElementException();
		}
		int j = numElems - 1;
		while (perm[j] < perm[i]) {
			j--;
		}
		int t = perm[i]; perm[i] = perm[j]; perm[j] = t;
		for (int l = i + 1, r = numElems - 1; l < r; l++, r--) {
			t = perm[l]; perm[l] = perm[r]; perm[r] = t;
		}
	}

	private void computeElems() {
		domSet.intersect(ranSet, allowed);
		numElems = 0;
		for (int i = 0; i <= allowed.maxElem(); i++) {
			if (allowed.hasElement(i)) {
				elems[numElems++] = i;
			}
		}
		maxIndex = fact(numElems);
		reset();
		terminate();
	}
}
