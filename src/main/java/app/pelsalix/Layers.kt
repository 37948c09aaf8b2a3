package app.pelsalix

import kc.PathActor

/** The sky, behind every other part. */
class SkyLayer : PathActor()

/** The sun, over the sky. */
class SunLayer : PathActor()

/** The grass, moving at its speed. */
class GrassLayer : PathActor()
