/*
 * On initialization, builds one egg sprite from the landscape model's egg at index 2 and inserts
 * it into the front ground container at a fixed position and scale; preparation does nothing.
 */
package app.pelsalix

import kc.PathActor
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayObjectUtil
import sc.EggSprite
import yo.lib.mp.model.landscape.pelsaLix.Egg
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel

class EggHintScene : PathActor() {
    override fun doPrepare() {
    }

    override fun doInit() {
        val scene = getLandscape()
        val model: PelsaLixModel = scene.model
        val scale = getScale()
        // The cast throws if this path does not resolve to a container.
        val ground = DisplayObjectUtil.findChildByPath(getContainer(), "frontLand_mc/ground_mc") as DisplayObjectContainer
        val eggModel: Egg = model.getEgg(2)
        val sprite = EggSprite(eggModel, getRandom())

        sprite.placeOn(ground, 663.7f, 451.349976f)
        sprite.setScale(0.65f * scale)
        sprite.setRotation(0f)
        sprite.setDistanceMeters(200f)
        // Index 0 makes the egg the ground's first child.
        ground.addChildAt(sprite, 0)
    }
}
