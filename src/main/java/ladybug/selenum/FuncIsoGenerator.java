/*
 * Enumerates partial functions from a domain type to a range type, trying one range position per
 * color class of the supplied coloring. An inner SetIsoGenerator yields each candidate domain
 * subset into genDomain. For each subset, newDomain builds a first function that maps every member
 * to range position 0, and chooseNextEdge then advances the mappings odometer-style from the last
 * member backward. The constructor and setDomain stop the generator, so reset must run before
 * values appear. hasMoreElements computes the next function lazily, and nextFunction hands it out
 * through result.
 */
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

/*************************************************************************
description: This is a class used for the generation of isomorphyically
  distinct partial functions.
*************************************************************************/

public class FuncIsoGenerator extends Generator implements FunctionGenerator
{
  /***********************************************************************/
  /* Instance variables                                                  */
  /***********************************************************************/

  private Coloring  rangeColoring;

  private ScalarType dtype, rtype;

  private SetValue _range;
  /**
   * When the range is a sparse subset, val is scratch and holds compact range positions, and
   * compose through rangeMap writes the real function into result; otherwise val and result are
   * the same object.
   */
  private FunctionValue val, scratch, result; // Actual value
  private FunctionValue rangeMap;
  private SetValue genDomain;
  private SetValue _fullDomain;
  private SetValue _fullRange;
  private SetGenerator domGen;

  private int[] _dcolors;
  /**
   * The entry _rcolors[edge][i] is the color of compact range position i as seen by member
   * domElems[edge]; a change of color between i-1 and i marks i as the start of a new class.
   */
  private int[][] _rcolors;
  /**
   * The entry _rdegree[c][i] counts members of domain color c now mapped to position i. The entry
   * _rmax[edge][i] caps that count; it is numDomElems at a class start, otherwise the count of
   * position i-1.
   */
  private int[][] _rmax;
  private int[][] _rdegree;
  private int[] _numColors;

  /**
   * Together with _numColors, this marks how far each member has got: the member is exhausted once
   * its count of classes tried reaches its class count.
   */
  private int[] _edgesGenerated;

  private int[] domElems;

  /**
   * The count nextIndex is the number of values handed out, and maxIndex is an upper bound that is
   * lowered to nextIndex once enumeration runs dry.
   */
  private long nextIndex, maxIndex;

  private int domSize;
  private int ranSize;
  private int numElems;
  private int numDomElems;
  private boolean mapResult;

  /**
   * Set while val holds a function not yet returned, so repeated hasMoreElements calls do not
   * advance.
   */
  private boolean computed;
  private boolean sameTypes;


  /***********************************************************************/
  /* Methods                                                             */
  /***********************************************************************/

  public FuncIsoGenerator( FunctionValue value, Variable var, Type type,
                           Scope scope, Coloring baseColoring )
  {
    super( var, type );

    RelationType rt = (RelationType) type;

    // get domain and range of subsets we are looking at
    dtype = rt.domain();
    rtype = rt.range();
    sameTypes = dtype.equiv( rtype );

    nextIndex = 0;
    domSize = (int)dtype.numValues( scope );
    _fullDomain = dtype.universe( scope );
    ranSize = (int)rtype.numValues( scope );
    _rcolors = new int[domSize][ranSize];
    _fullRange = rtype.universe( scope );
    _range = _fullRange;

    _rmax = new int[domSize][ranSize];
    _rdegree = new int[domSize][ranSize];
    _numColors = new int[domSize];

    _edgesGenerated = new int[domSize];
    _dcolors = new int[domSize];
    domElems = new int[domSize];
    genDomain = new SetValue( new SetType( dtype ), domSize );
    domGen = new SetIsoGenerator( genDomain, null, genDomain.getType(), scope, baseColoring );

    result = value;
    mapResult = false;

    numElems = ranSize;
    maxIndex = domSize;

    rangeMap =
      new FunctionValue( new RelationType( rtype,
             rtype, true, true, false, false, false ), ranSize, ranSize );

    scratch =
      new FunctionValue( new RelationType( dtype,
               rtype, true, false, false, false, false ), domSize, ranSize );

    val = result;

    rangeColoring = baseColoring.extend(_fullDomain, _fullRange);

    // set result type to function
    rt = new RelationType( dtype, rtype );
    rt.setFunction(true);
    setTypeGenerated( rt );
    // The generator starts stopped, with nextIndex equal to maxIndex, so nothing is produced until
    // reset.
    terminate();
  }

  public void setValue( FunctionValue value )
  {
    result = value;
    // While mapResult is set, only the compose target changes; val stays the scratch function.
    if (!mapResult)
      val = value;
  }

  public void setDomain( SetValue dom )
  {
    // This narrows the subsets domGen offers and stops the generator, so a reset is required
    // before new values appear.
    domGen.setDomain( dom );
    if ( _coloring != null )
      _coloring.getPrevColoring().resetDomain( dom );
    terminate();
  }

  public void setRange( SetValue ran )
  {
    numElems = ran.card();
    // With an empty range, reset makes the empty function the only value.
    if (numElems == 0)
    {
      ranSize = 0;
      mapResult = false;
      _range = null;
      val = result;
      reset();
      return;
    }
    // For example, ran = {0,2,5} gives card 3 and ranSize 6, so mapResult is set and rangeMap maps
    // 0→0, 1→2, 2→5.
    ranSize = ran.maxElem()+1;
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

    terminate();
  }

  /** A method to reset the state of the generator so that
    * all legal values will be generated again.
    */

  public void reset()
  {
    nextIndex = 0;
    domGen.reset();
    // With no candidate domain subsets there are no values at all.
    if ( domGen.hasMoreElements() == false )
    {
      maxIndex = 0;
      return;
    }
    if (ranSize == 0)
    {
      val.init();
      computed = true;
      maxIndex = 1;
      return;
    }
    rangeColoring.reset();
    // The domain colors are computed once per reset and reused by every later step to compare
    // consecutive members.
    rangeColoring.coloring( _fullDomain, _dcolors );
    if ( newDomain() == false )
    {
      computed = false;
      maxIndex = 0;
      return;
    }
    computed = true;
    if ( mapResult )
      val.compose( rangeMap, result );
    // Each domain element is either unmapped or mapped to one of ranSize values. For example,
    // domSize 3 and ranSize 2 give a bound of 3^3 = 27. A bound past a long, as 8^22, is taken as
    // Long.MAX_VALUE, where pow would wrap it to 0.
    maxIndex = (long)Math.pow( ranSize+1, domSize );
  }


  public void terminate()
  {
    nextIndex = maxIndex;
  }

  public boolean hasMoreElements()
  {
    // Beyond its check, this call may advance to the next function and, on exhaustion, lower
    // maxIndex.
    if ( nextIndex >= maxIndex )
      return false;
    return computeNextFunction();
  }

  public Value nextValue() throws NoSuchElementException
  {
    return nextFunction();
  }

  /** Returns a new function
    * @return FunctionValue -- The next function
    * @exception NoSuchElementException -- if not more values exist
    */

  public FunctionValue nextFunction() throws NoSuchElementException
  {
    if (nextIndex == maxIndex)
      throw new NoSuchElementException();

    if ( computeNextFunction() == false )
      throw new NoSuchElementException();

    // Any attached outer coloring is updated with each emitted function.
    if ( _coloring != null )
      _coloring.updateColoring( result );

    // Clearing this flag makes the next call advance past the function just returned.
    computed = false;
    nextIndex++;
    return result;
  }

  private boolean computeNextFunction()
  {
    if (computed)
      return true;

    // The generator first tries another mapping within the current subset and moves to the next
    // subset only when those run out.
    if (chooseNextEdge())
    {
      computed = true;
      if ( mapResult )
        val.compose( rangeMap, result );
      return true;
    }

    // If we get this far, we must be done or we
    //  need to move to the next domain.

    if (newDomain() == false)
    {
      computed = false;
      // The bound shrinks to the count actually produced, so later hasMoreElements and
      // pctCompleted calls see the true total.
      maxIndex = nextIndex;
      return false;
    }
    computed = true;
    if ( mapResult )
      val.compose( rangeMap, result );
    return true;
  }

  /**
   * computes a new set for the function's domain
   * @return boolean -- False if no more sets
   */

  private boolean newDomain()
  {
    if (domGen.hasMoreElements() == false)
    return false;

    domGen.nextSet();

    numDomElems = 0;

    int i;
    // Members are collected in ascending order; the last one in domElems varies fastest in
    // chooseNextEdge.
    for (i=0; i<domSize; i++)
    if (genDomain.hasElement(i))
    {
      domElems[numDomElems] = i;
      numDomElems++;
    }

    val.init();

    // An empty subset yields the empty function as a value of its own.
    if (numDomElems == 0)
    return true;

    rangeColoring.reset();
    rangeColoring.distinguish( genDomain );
    rangeColoring.distinguish( dtype, domElems[0] );
    rangeColoring.coloring( _range, _rcolors[0] );

    // construct initial function

    val.addMapping(domElems[0],0);
    _edgesGenerated[0] = 1;
    _rdegree[ _dcolors[ domElems[0] ] ][0] = 1;
    _rmax[0][0] = numDomElems;
    _numColors[0] = 1;

    // This sets the caps for member 0: a class start gets numDomElems, and any other position gets
    // the count of the position before it.
    for ( i = 1; i < numElems; i++ )
    {
      if ( _rcolors[0][i-1] != _rcolors[0][i] )
      {
        _numColors[0]++;
        _rmax[0][i] = numDomElems;
        _rdegree[ _dcolors[ domElems[0] ] ][i] = 0;
      }
      else
      {
        _rmax[0][i] = _rdegree[_dcolors[domElems[0]]][i-1];
        _rdegree[ _dcolors[ domElems[0] ] ][i] = 0;
      }
    }

    // Each later member is colored against the partial function built so far, which is why result
    // is refreshed through compose before updateColoring.
    for ( int edge = 1; edge < numDomElems; edge++ )
    {
      if ( mapResult )
        val.compose( rangeMap, result );

      rangeColoring.updateColoring( result );
      rangeColoring.distinguish( genDomain );
      rangeColoring.distinguish( dtype, domElems[edge] );

      _numColors[edge] = rangeColoring.coloring( _range, _rcolors[edge] );

      // The degree counts restart whenever the domain color differs from the previous member's.
      if ( _dcolors[ domElems[edge] ] != _dcolors[ domElems[edge-1] ] )
        for ( i = 0; i < numElems; i++ )
          _rdegree[ _dcolors[ domElems[edge] ] ][ i ] = 0;

      _rmax[edge][0] = numDomElems;
      for ( i = 1; i < numElems; i++ )
      {
        if ( _rcolors[edge][i-1] != _rcolors[edge][i] )
          _rmax[edge][i] = numDomElems;
        else
          _rmax[edge][i] = 0;
      }

      val.addMapping( domElems[edge], 0 );
      _rdegree[ _dcolors[ domElems[edge] ] ][ 0 ]++;
      if ( numElems > 1 && _rcolors[edge][0] == _rcolors[edge][1] )
        _rmax[edge][1] = _rdegree[ _dcolors[ domElems[edge] ] ][ 0 ];
      _edgesGenerated[edge] = 1;
    }

    return true;
  }

  private boolean chooseNextEdge()
  {
    // Returns false only when every member, down to the first, has tried all its classes for this
    // subset.
    int edge = numDomElems-1;

    while ( edge >= 0 )
    {
      int prev = val.mapsTo( domElems[edge] );

      // The member's current mapping is undone before another is chosen, and its count is lowered
      // with it.
      val.removeMapping( domElems[edge], prev );
      _rdegree[ _dcolors[ domElems[edge] ] ][ prev ]--;

      // Lowering the count of prev also lowers the cap on the next position of the same class.
      if ( prev+1 < numElems &&
           _rcolors[edge][prev] == _rcolors[edge][prev+1] )
        _rmax[edge][prev+1] = _rdegree[ _dcolors[ domElems[edge] ] ][ prev ];

      // All classes have been tried for this member, so the search backtracks to the previous one.
      if ( _edgesGenerated[edge] >= _numColors[edge] )
      {
        edge--;
        continue;
      }

      classSearch:

      while ( true )
      {
        int i;
        // Scans past prev for the next class start whose count is below its cap; class starts
        // skipped as full still count as tried.
        for ( i = prev+1; i < numElems; i++ )
        {
          if ( _rcolors[edge][i-1] != _rcolors[edge][i] )
          {
            if ( _rdegree[_dcolors[domElems[edge]]][i] == _rmax[edge][i] )
              _edgesGenerated[edge]++;
            else
              break;
          }
        }

        if ( i >= numElems )
        {
          edge--;
          break;
        }

        val.addMapping( domElems[edge], i );

        _edgesGenerated[edge]++;
        _rdegree[_dcolors[domElems[edge]]][i]++; //+1
        if ( i+1 < numElems && _rcolors[edge][i] == _rcolors[edge][i+1] )
          _rmax[edge][i+1] = _rdegree[ _dcolors[ domElems[edge] ] ][ i ];

        prev = i;

        // Refills every later member, recoloring the range after each one because the function
        // changed.
        for ( ++edge; edge < numDomElems; edge++ )
        {
          if ( mapResult )
            val.compose( rangeMap, result );

          rangeColoring.updateColoring( result );
          rangeColoring.distinguish( genDomain );
          rangeColoring.distinguish( dtype, domElems[edge] );

          _numColors[edge] = rangeColoring.coloring( _range, _rcolors[edge] );

          _rmax[edge][0] = numDomElems;
          for ( int ii = 1; ii < numElems; ii++ )
          {
            if ( _rcolors[edge][ii-1] != _rcolors[edge][ii] )
              _rmax[edge][ii] = numDomElems;
            else
              _rmax[edge][ii] = _rdegree[_dcolors[domElems[edge]]][ii];
          }

          // A new domain color, or equal domain and range types, restarts the member at position 0
          // with fresh counts.
          if ( sameTypes ||
               _dcolors[domElems[edge]] != _dcolors[domElems[edge-1]])
          {
            i = 0;
            _edgesGenerated[edge] = 1;
            for ( int ii = 0; ii < numElems; ii++ )
              _rdegree[_dcolors[domElems[edge]]][ii] = 0;
          }
          else
          {
            // Otherwise the member continues from the previous member's position, so members of
            // one domain color get non-decreasing positions; a full position moves it on to the
            // next open class.
            if  (_rdegree[_dcolors[domElems[edge]]][i] >= _rmax[edge][i])
            {
              for ( i++; i < numElems; i++ )
              {
                if ( _rcolors[edge][i-1] != _rcolors[edge][i] )
                {
                  if (_rdegree[_dcolors[domElems[edge]]][i] == _rmax[edge][i])
                    _edgesGenerated[edge]++;
                  else
                    break;
                }
              }

              if ( i >= numElems )
                continue classSearch;
            }

            // The member inherits the previous member's count of classes tried.
            _edgesGenerated[edge] = _edgesGenerated[edge-1];
          }

          val.addMapping( domElems[edge], i );
          _rdegree[_dcolors[domElems[edge]]][i]++; // +1
          if ( i+1 < numElems && _rcolors[edge][i] == _rcolors[edge][i+1] )
            _rmax[edge][i+1] = _rdegree[ _dcolors[ domElems[edge] ] ][ i ];
        }

        if ( mapResult )
          val.compose( rangeMap, result );

        return true;
      }
    }

    return false;
  }

  public double pctCompleted()
  {
    // When there are no values, completion is reported as full.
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
    // Reports at least one value even when nothing can be generated.
    if ( maxIndex <= 0 )
      return 1;
    return maxIndex;
  }

  public long valuesGend()
  {
    return nextIndex;
  }

}
