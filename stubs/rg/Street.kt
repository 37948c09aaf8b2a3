// Stand-in for the landscape engine: a street: its edges in world x, and the depth at which its sounds are heard in full.
package rg

class Street(val left: Float, val right: Float, val perspective: Float = Float.NaN)
