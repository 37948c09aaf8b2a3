// Stand-in for the landscape engine: the model of the egg hint landscape, holding its eggs.
package yo.lib.mp.model.landscape.pelsaLix

class Egg(val id: Int)

class PelsaLixModel(eggCount: Int) {
    private val eggs = List(eggCount) { Egg(it) }

    fun getEgg(i: Int) = eggs[i]
}
