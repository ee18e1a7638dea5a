package ladybug.selenum;

import ladybug.engine.FunctionValue;

/**
 * <code>Perm</code> is a compact, byte-array copy of the mapping of a
 * FunctionValue over the indices 0 ... max-1.
 **/
class Perm {
  private int _max;
  private byte[] _map;

  Perm(FunctionValue function, int max) {
    _max = max;
    _map = new byte[max];
    // Each image is narrowed to a byte, so an image above 127 comes back negative from mapsTo.
    for(int i = 0; i < max; i++) _map[i] = (byte) function.mapsTo(i);
  }

  int mapsTo(int i) { return _map[i]; }

  int domainMax() { return _max; }
}
