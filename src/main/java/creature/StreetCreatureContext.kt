package creature

import landscape.LandscapeView
import rc.CreatureContext
import rg.Street

/** What the street hands its creatures: the view and the street they walk. */
class StreetCreatureContext(landscapeView: LandscapeView, val street: Street) : CreatureContext(landscapeView)
