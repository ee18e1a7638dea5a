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
 * Exhaustive generator for chains over the elements of one type. A chain
 * is a sequence x1 ... xk of distinct elements, held as the function that
 * maps each x(j) to x(j+1) and the tail xk to itself; k = 0 gives the empty
 * function. All sequences of every length are generated, depth first: the
 * empty chain, then each chain is followed by its extensions before the
 * next chain of its length.
 **/
public class ChainExhGenerator extends Generator implements FunctionGenerator {
	private FunctionValue	result;		// the value written into
	private ScalarType		etype;		// the type of the elements
	private SetValue		domSet;		// the elements allowed by setDomain
	private SetValue		ranSet;		// the elements allowed by setRange
	private SetValue		allowed;	// the elements that may appear in a chain
	private int[]			elems;		// the allowed elements, in increasing order
	private int				numElems;	// number of allowed elements
	private int[]			seq;		// the current chain, as positions in elems
	private boolean[]		used;		// positions in elems used by the current chain
	private int				len;		// the length of the current chain
	private long			nextIndex;	// index of next value to be gend
	private long			maxIndex;	// # of values that will be gend

	public ChainExhGenerator(FunctionValue val, Variable var, Type type, Scope sc) {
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
		seq = new int[size];
		used = new boolean[size];
		computeElems();

		setTypeGenerated(new ChainType(etype, false));

		// Starts exhausted: hasMoreElements() stays false until reset() is called.
		terminate();
	}

	public void reset() {
		nextIndex = 0;
		len = 0;
		for (int i = 0; i < numElems; i++) {
			used[i] = false;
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
		// The first value is the empty chain; each later one advances depth first.
		if (nextIndex > 0) {
			advance();
		}
		nextIndex++;

		buildChain(result, elems, seq, len);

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
	 * restricts the elements of the chains to those of dom.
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
	 * Moves to the next chain: the first extension of the current chain if
	 * it is not full, otherwise the next sibling of the nearest position
	 * that has one.
	 */
	private void advance() {
		if (len < numElems) {
			int p = 0;
			while (used[p]) {
				p++;
			}
			seq[len++] = p;
			used[p] = true;
			return;
		}
		while (len > 0) {
			int p = seq[--len];
			used[p] = false;
			for (int q = p + 1; q < numElems; q++) {
				if (!used[q]) {
					seq[len++] = q;
					used[q] = true;
					return;
				}
			}
		}
		throw new NoSuchElementException();
	}

	private void computeElems() {
		domSet.intersect(ranSet, allowed);
		numElems = 0;
		for (int i = 0; i <= allowed.maxElem(); i++) {
			if (allowed.hasElement(i)) {
				elems[numElems++] = i;
			}
		}
		// sum over k of n!/(n-k)!, the number of sequences of distinct elements
		long term = 1;
		maxIndex = 1;
		for (int k = 1; k <= numElems; k++) {
			term *= numElems - k + 1;
			maxIndex += term;
		}
		reset();
		terminate();
	}

	/**
	 * Writes the chain elems[seq[0]] ... elems[seq[len-1]] into v and marks
	 * its head and tail (-1 for the empty chain).
	 */
	static void buildChain(FunctionValue v, int[] elems, int[] seq, int len) {
		v.init();
		if (len == 0) {
			v.markHead(-1);
			v.markTail(-1);
			return;
		}
		for (int j = 0; j + 1 < len; j++) {
			v.addMapping(elems[seq[j]], elems[seq[j+1]]);
		}
		int tail = elems[seq[len-1]];
		v.addMapping(tail, tail);
		v.markHead(elems[seq[0]]);
		v.markTail(tail);
	}
}
