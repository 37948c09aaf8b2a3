/*
 * Moves a BounceCreature just beyond one edge of the street while paused on entry, then reports
 * the exit when the script ends. Direction 1 uses the left edge and 2 the right edge. An unset
 * direction follows the creature: 2 stays 2 and anything else becomes 1.
 */
package creature

import rc.CreatureScript
import rg.Street

class StreetCreatureScript(creature: BounceCreature, private val street: Street) : CreatureScript(creature) {
    @JvmField
    var exitEnabled = true
    private var dir = 0

    fun setDir(value: Int) {
        dir = value
    }

    override fun onExit() {
        super.onExit()
        v.setPaused(false)
        if (disposed) return
        if (dir != 0 && exitEnabled) {
            v.exited()
        }
    }

    override fun onEnter() {
        v.setPaused(true)
        if (dir == 0) {
            dir = if (v.getDirection() == 2) 2 else 1
        }
        when (dir) {
            // Half the width past the edge puts the whole body off the street.
            1 -> moveToX(street.left - v.width / 2)
            2 -> moveToX(street.right + v.width / 2)
        }
        super.onEnter()
    }
}
