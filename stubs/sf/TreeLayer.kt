// Stand-in for the landscape engine: the trees of a landscape.
package sf

import kc.PathActor

class TreeLayer : PathActor()
