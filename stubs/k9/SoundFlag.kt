// Stand-in for the landscape engine: which sounds a landscape plays.
package k9

enum class SoundFlag { DEFAULT }
