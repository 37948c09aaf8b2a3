// Stand-in for the landscape engine: the app's root, holding the landscape view shown.
package game

import landscape.LandscapeView

class GameRoot private constructor() {
    private var view: LandscapeView? = null

    fun setView(v: LandscapeView) { view = v }
    fun getView() = checkNotNull(view)

    companion object {
        private val instance = GameRoot()
        fun getInstance() = instance
    }
}
