package ladybug.selenum;

import java.util.NoSuchElementException;

import ladybug.engine.FunctionValue;
import ladybug.engine.Scope;
import ladybug.engine.SetValue;
import ladybug.engine.Value;
import ladybug.parse.RelationType;
import ladybug.parse.ScalarType;
import ladybug.parse.Type;
import ladybug.parse.Variable;
import ladybug.selenum.isomorph.Coloring;

/*************************************************************************
description: This is a class used for the generation of isomorphyically
  distinct total functions.
**************************************************************************/

public class FuncIsoTotGenerator extends Generator
  implements FunctionGenerator
{
  /***********************************************************************/
  /* Instance variables                                                  */
  /***********************************************************************/

  private       Coloring  rangeColoring;

  /**
   * Enumerates total functions from dtype to rtype. Every listed domain element is always mapped,
   * so there is no domain-subset step.
   */
  private ScalarType dtype, rtype;

  private SetValue _range;
  private SetValue _fullRange;
  private SetValue _domain;
  private FunctionValue val, scratch, result; // Actual value
  private FunctionValue rangeMap;

  private int[] _dcolors;
  private int[][] _rcolors;
  private int[] _numColors;

  private int[] _edgesGenerated;

  private int[] domElems;

  private long nextIndex, maxIndex;

  private int domSize;
  private int ranSize;
  private int numElems;
  private int numDomElems;
  private boolean mapResult;
  private boolean hasDomain;

  /***********************************************************************/
  /* Methods                                                             */
  /***********************************************************************/

  public FuncIsoTotGenerator( FunctionValue value, Variable var, Type type,
                              Scope scope, Coloring baseColoring )
  {
    super( var, type );

    RelationType rt = (RelationType) type;

    // get domain and range of subsets we are looking at

    dtype = rt.domain();
    rtype = rt.range();

    nextIndex = 0;
    domSize = (int)dtype.numValues( scope );
    _domain = dtype.universe( scope );
    ranSize = (int)rtype.numValues( scope );
    _fullRange = rtype.universe( scope );
    _range = _fullRange;
    _rcolors = new int[domSize][ranSize];
    _numColors = new int[domSize];
    _edgesGenerated = new int[domSize];
    _dcolors = new int[domSize];
    domElems = new int[domSize];
    // Starts with every domain element in index order; setDomain narrows the list.
    for ( int i = 0; i < domSize; i++ )
      domElems[i] = i;
    numDomElems = domSize;

    result = value;
    mapResult = false;

    // Set to domSize here; setRange replaces it with the range's cardinality.
    numElems = domSize;
    maxIndex = domSize;

    rangeMap =
      new FunctionValue( new RelationType( rtype,
             rtype, true, true, false, false, false ), ranSize, ranSize );

    scratch =
      new FunctionValue( new RelationType( dtype,
               rtype, true, false, false, false, false ), domSize, ranSize );

    val = result;

    rangeColoring = baseColoring.extend( _domain, _fullRange );

    // set result type to be function/total
    rt = new RelationType( dtype, rtype );
    rt.setFunction(true);
    rt.setTotal(true);
    setTypeGenerated( rt );
    // Starts exhausted until setDomain or setRange calls reset.
    terminate();
  }

  public void setValue( FunctionValue value )
  {
    result = value;
    if (!mapResult)
      val = value;
  }

  public void setDomain( SetValue dom )
  {
    _domain = dom;
    int j = 0;
    for (int i = 0; i < domSize; i++ )
      if (_domain.hasElement( i ) )
        domElems[j++] = i;
    numDomElems = j;
    if (_coloring != null)
      _coloring.getPrevColoring().resetDomain( _domain );
    reset();
  }

  public void setRange( SetValue ran )
  {
    numElems = ran.card();
    if (numElems == 0)
    {
      ranSize = 0;
      mapResult = false;
      _range = null;
      val = result;
      reset();
      return;
    }
    ranSize = ran.maxElem()+1;
    // Gaps in the range are handled as in the partial generator. For example, ran = {1,3} maps
    // compact indices 0->1 and 1->3.
    if ( ranSize != numElems )
    {
      mapResult = true;
      _range = ran;
      val = scratch;
      int j = 0;
      for (int i = 0; i < ranSize ; i++ )
        if ( ran.hasElement( i ) )
          rangeMap.addMapping(j++,i);
    } else
    {
      mapResult = false;
      _range = _fullRange;
      val = result;
    }
    if ( _coloring != null )
      _coloring.resetDomain( _range );
    reset();
  }

  /** A method to reset the state of the generator so that
    * all legal values will be generated again.
    */

  public void reset()
  {
    rangeColoring.reset();
    rangeColoring.coloring( _domain, _dcolors );
    nextIndex = 0;
    if (ranSize == 0)
    {
      maxIndex = 0;
      return;
    }
    rangeColoring.distinguish( dtype, domElems[0] );
    rangeColoring.reset();
    _numColors[0] = rangeColoring.coloring( _range, _rcolors[0] );
    // Each element maps to one of ranSize values. For example, domSize 3 and ranSize 2 give 2^3 =
    // 8; maxIndex is lowered once no choices remain. A bound past a long, as 8^21, is taken as
    // Long.MAX_VALUE, where pow would wrap it.
    maxIndex = (long)Math.pow( ranSize, domSize );
  }

  /** A method to terminate the state of the generator so that
    * no more legal values will be generated.
    */

  public void terminate()
  {
    nextIndex = maxIndex;
  }

  /** @return boolean -- true if more values exist */

  public boolean hasMoreElements()
  {
    // Only compares indices; the function itself is built in nextFunction.
    return (nextIndex < maxIndex);
  }

  /** @return Value -- The next value
    * @exception NoSuchElementException -- if no more values exist
    */

  public Value nextValue() throws NoSuchElementException
  {
    return nextFunction();
  }


  /** Returns a new total function with the same value part.
    * @return FunctionValue -- The next total function.
    */

  public FunctionValue nextFunction() throws NoSuchElementException
  {
    if (nextIndex == maxIndex)
      throw new NoSuchElementException();

    // The first call maps every element to index 0 and records how many colour classes each
    // element has.
    if ( nextIndex == 0 )
    {
      boolean hasMoreEdges = false;
      val.init();
      // An empty domain has the empty function as its only value.
      if ( numDomElems > 0 )
        val.addMapping( domElems[0], 0 );
      _edgesGenerated[0] = 1;
      if ( numDomElems > 0 && _numColors[0] > 1 )
        hasMoreEdges = true;
      for ( int edge = 1; edge < numDomElems; edge++ )
      {
        if ( mapResult )
          val.compose( rangeMap, result );
        rangeColoring.updateColoring( result );
        rangeColoring.distinguish( dtype, domElems[edge] );
        _numColors[edge] = rangeColoring.coloring( _range, _rcolors[edge] );
        val.addMapping( domElems[edge], 0 );
        _edgesGenerated[edge] = 1;
        if ( _numColors[edge] > 1 )
          hasMoreEdges = true;
      }
      nextIndex++;
      if ( mapResult )
        val.compose( rangeMap, result );
      if ( _coloring != null )
        _coloring.updateColoring( result );
      // If every element has a single colour class, this function is the only one.
      if ( hasMoreEdges == false )
        maxIndex = nextIndex;
      return result;
    }

    int prev;
    int edge = numDomElems-1;
    // Backtracks from the last element to the nearest one with an untried class. If none has one,
    // the enumeration is over.
    while ( true )
    {
      if ( edge < 0 )
        throw new NoSuchElementException();

      prev = val.mapsTo( domElems[edge] );

      val.removeMapping( domElems[edge], prev );

      if ( _edgesGenerated[edge] < _numColors[edge] )
        break;

      edge--;
    }

    // skip past prev to the first element of the next color class
    int i;
    // Because _edgesGenerated < _numColors at this edge, a later class exists and i stays below
    // numElems.
    for ( i = prev + 1; i < numElems && _rcolors[edge][i-1] == _rcolors[edge][i]; i++ )
    {
    }

    val.addMapping( domElems[edge], i );

    _edgesGenerated[edge]++;
    int to = i;
    i = edge + 1;
    for ( int j = i; j < numDomElems; j++ )
    {
      if ( mapResult )
        val.compose( rangeMap, result );

      rangeColoring.updateColoring( result );
      rangeColoring.distinguish( dtype, domElems[j] );

      _numColors[j] = rangeColoring.coloring( _range, _rcolors[j] );

      // A change of domain colour restarts at index 0. Same-coloured neighbours reuse the index
      // just chosen, so their images never decrease.
      if ( _dcolors[ domElems[j] ] != _dcolors[ domElems[j-1] ] )
      {
        to = 0;
        _edgesGenerated[ j ] = 1;
      }
      else
        _edgesGenerated[ j ] = _edgesGenerated[ j-1 ];

      val.addMapping( domElems[j], to );
    }

    nextIndex = nextIndex + 1;
    if ( mapResult )
      val.compose( rangeMap, result );
    if ( _coloring != null )
      _coloring.updateColoring( result );

    // When no element has an untried class, maxIndex is lowered so hasMoreElements turns false.
    boolean hasMoreEdges = false;
    for ( i = 0; i < numDomElems; i++ )
      if ( _edgesGenerated[i] < _numColors[i] )
      {
        hasMoreEdges = true;
        break;
      }

    if ( hasMoreEdges == false )
      maxIndex = nextIndex;

    return result;
  }

  public double pctCompleted()
  {
    // Avoids dividing by zero when nothing is to be generated.
    if (maxIndex == 0)
      return 1.0;

    return ((double)nextIndex)/(double)maxIndex;
  }

  public long totalValues()
  {
    return maxIndex;
  }

  public long totalGenValues()
  {
    // Never returns less than 1.
    if ( maxIndex <= 0 )
      return 1;
    return maxIndex;
  }

  public long valuesGend()
  {
    return nextIndex;
  }

}
