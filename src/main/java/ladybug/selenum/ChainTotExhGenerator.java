package ladybug.selenum;

import java.util.NoSuchElementException;

import ladybug.engine.FunctionValue;
import ladybug.engine.Scope;
import ladybug.parse.Type;
import ladybug.parse.Variable;

/**
 * Exhaustive generator for total chains over the elements of one type:
 * every ordering x1 ... xn of all the allowed elements, held as the
 * function that maps each x(j) to x(j+1) and the tail xn to itself.
 * The orderings are generated in lexicographic order, n! of them (one,
 * the empty chain, when no element is allowed).
 **/
public class ChainTotExhGenerator extends ChainExhGenerator {

	public ChainTotExhGenerator(FunctionValue val, Variable var, Type type, Scope sc) {
		super(val, var, type, sc, true);
	}

	//------------------------------------------------------------------

	/**
	 * Makes the identity ordering of all the allowed elements the current
	 * chain.
	 */
	void first() {
		len = numElems;
		for (int i = 0; i < numElems; i++) {
			seq[i] = i;
		}
	}

	/**
	 * Standard next permutation: find the last ascent, swap its left end
	 * with the smallest larger entry to its right, and reverse the suffix.
	 */
	void advance() {
		int i = numElems - 2;
		while (i >= 0 && seq[i] > seq[i+1]) {
			i--;
		}
		if (i < 0) {
			throw new NoSuchElementException();
		}
		int j = numElems - 1;
		while (seq[j] < seq[i]) {
			j--;
		}
		int t = seq[i]; seq[i] = seq[j]; seq[j] = t;
		for (int l = i + 1, r = numElems - 1; l < r; l++, r--) {
			t = seq[l]; seq[l] = seq[r]; seq[r] = t;
		}
	}

	/**
	 * The number of orderings of n allowed elements.
	 */
	long count(int n) {
		return fact(n);
	}
}
