// Stand-in for the landscape engine: the main part of a landscape.
package rf

import kc.PathActor

class LandscapePart : PathActor()
