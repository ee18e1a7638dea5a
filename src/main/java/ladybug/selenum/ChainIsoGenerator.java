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
import ladybug.selenum.isomorph.Coloring;

/*************************************************************************
description: This is a class used for the generation of isomorphically
  distinct chains. Elements of equal color are interchangeable, so two
  chains are isomorphic exactly when their sequences of colors are equal.
  One chain is generated for each sequence of colors: at each position it
  takes the smallest element of the chosen color not used yet.
**************************************************************************/

public class ChainIsoGenerator extends Generator implements FunctionGenerator
{
  private Coloring _baseColoring;   // coloring of the earlier variables
  private Coloring _useColoring;    // the coloring read at reset
  private FunctionValue result;     // the value written into
  private ScalarType etype;         // the type of the elements
  private SetValue domSet;          // the elements allowed by setDomain
  private SetValue ranSet;          // the elements allowed by setRange
  private SetValue allowed;         // the elements that may appear in a chain
  private int[] elems;              // the allowed elements, in increasing order
  private int numElems;
  private int[] colors;             // color of each allowed element (by position)

  /**
   * Color class c has classSize[c] members: the positions classMembers[c][0..]
   * in elems, in increasing order. Classes are numbered in order of their
   * first member.
   */
  private int numClasses;
  private int[] classSize;
  private int[][] classMembers;

  private int[] seq;                // the classes of the current chain
  private int[] count;              // uses of each class in the current chain
  private int[] pick;               // positions in elems of the current chain
  private int len;                  // length of the current chain

  private long nextIndex, maxIndex;

  public ChainIsoGenerator( FunctionValue value, Variable var, Type type,
                            Scope scope, Coloring baseColoring )
  {
    super( var, type );

    result = value;
    // isChain and head/tail need the chain support of the value
    result.supportChain();
    RelationType rt = (RelationType) type;
    etype = rt.domain();

    int size = (int)etype.numValues( scope );
    SetType st = new SetType( etype );
    domSet = new SetValue( st, size );
    domSet.fullSet();
    ranSet = new SetValue( st, size );
    ranSet.fullSet();
    allowed = new SetValue( st, size );
    elems = new int[size];
    colors = new int[size];
    classSize = new int[size];
    classMembers = new int[size][size];
    seq = new int[size];
    count = new int[size];
    pick = new int[size];

    _baseColoring = baseColoring;
    computeElems();

    setTypeGenerated( new ChainType( etype, false ) );
    // Starts exhausted until reset.
    terminate();
  }

  public void setValue( FunctionValue value )
  {
    result = value;
    result.supportChain();
  }

  public void setDomain( SetValue dom )
  {
    if ( _coloring != null )
      _coloring.getPrevColoring().resetDomain( dom );
    domSet = dom;
    computeElems();
    terminate();
  }

  public void setRange( SetValue ran )
  {
    if ( _coloring != null )
      _coloring.resetDomain( ran );
    ranSet = ran;
    computeElems();
    terminate();
  }

  /** A method to reset the state of the generator so that
    * all legal values will be generated again. The colors of the
    * elements are read from the base coloring here.
    */

  public void reset()
  {
    nextIndex = 0;
    len = 0;
    for ( int i = 0; i < numElems; i++ )
      colors[i] = 0;
    if ( _useColoring != null && numElems > 0 )
      _useColoring.coloring( allowed, colors );

    // group the positions by color
    numClasses = 0;
    for ( int i = 0; i < numElems; i++ )
    {
      int c;
      for ( c = 0; c < numClasses; c++ )
        if ( colors[ classMembers[c][0] ] == colors[i] )
          break;
      if ( c == numClasses )
      {
        numClasses++;
        classSize[c] = 0;
      }
      classMembers[c][ classSize[c]++ ] = i;
    }
    for ( int c = 0; c < numClasses; c++ )
      count[c] = 0;

    maxIndex = countSequences();
  }

  public void terminate()
  {
    nextIndex = maxIndex;
  }

  public boolean hasMoreElements()
  {
    return ( nextIndex < maxIndex );
  }

  public Value nextValue() throws NoSuchElementException
  {
    return nextFunction();
  }

  /** Returns the chain of the next sequence of colors
    * @return FunctionValue -- The next chain
    * @exception NoSuchElementException -- if no more values exist
    */

  public FunctionValue nextFunction() throws NoSuchElementException
  {
    if ( nextIndex >= maxIndex )
      throw new NoSuchElementException();

    // The first value is the empty chain; each later one advances depth first.
    if ( nextIndex > 0 )
      advance();
    nextIndex++;

    // the j-th use of a class takes its j-th member
    int[] used = new int[numClasses];
    for ( int j = 0; j < len; j++ )
    {
      int c = seq[j];
      pick[j] = classMembers[c][ used[c]++ ];
    }
    ChainExhGenerator.buildChain( result, elems, pick, len );

    if ( _coloring != null )
      _coloring.updateColoring( result );
    return result;
  }

  public double pctCompleted()
  {
    if ( maxIndex == 0 )
      return 1.0;
    return ((double)nextIndex)/(double)maxIndex;
  }

  public long totalValues()
  {
    return maxIndex;
  }

  public long totalGenValues()
  {
    if ( maxIndex <= 0 )
      return 1;
    return maxIndex;
  }

  public long valuesGend()
  {
    return nextIndex;
  }

  //------------------------------------------------------------------

  /**
   * Moves to the next sequence of colors: the current one extended by the
   * first class with members left, if the chain is not full, otherwise the
   * next class at the nearest position that has one.
   */
  private void advance()
  {
    if ( len < numElems )
    {
      int c = 0;
      while ( count[c] >= classSize[c] )
        c++;
      seq[len++] = c;
      count[c]++;
      return;
    }
    while ( len > 0 )
    {
      int c = seq[--len];
      count[c]--;
      for ( int d = c + 1; d < numClasses; d++ )
        if ( count[d] < classSize[d] )
        {
          seq[len++] = d;
          count[d]++;
          return;
        }
    }
    throw new NoSuchElementException();
  }

  /**
   * The number of sequences of colors, of every length, that use no class
   * more often than it has members: the sum of the multinomial coefficients.
   */
  private long countSequences()
  {
    long[] ways = new long[numElems + 1];   // ways[t]: sequences of length t
    ways[0] = 1;
    int total = 0;
    for ( int c = 0; c < numClasses; c++ )
    {
      long[] next = new long[numElems + 1];
      for ( int t = 0; t <= total; t++ )
      {
        if ( ways[t] == 0 )
          continue;
        // j uses of class c placed among t + j positions
        long binom = 1;
        for ( int j = 0; j <= classSize[c]; j++ )
        {
          if ( j > 0 )
            binom = binom * ( t + j ) / j;
          next[t + j] += ways[t] * binom;
        }
      }
      total += classSize[c];
      ways = next;
    }
    long sum = 0;
    for ( int t = 0; t <= numElems; t++ )
      sum += ways[t];
    return sum;
  }

  private void computeElems()
  {
    domSet.intersect( ranSet, allowed );
    numElems = 0;
    for ( int i = 0; i <= allowed.maxElem(); i++ )
      if ( allowed.hasElement( i ) )
        elems[numElems++] = i;
    if ( _baseColoring == null )
      _useColoring = null;
    else
      _useColoring = _baseColoring.findRelatedColoring( allowed );
  }
}
