/*
 * Builds a fixed navigation graph of numbered nodes laid out in world x/z, and on demand draws it
 * as faint white lines and labelled circles on the landscape stage root. The graph is built lazily
 * on first use, either through getNavGraph or through the overlay. Node depths therefore come from
 * VillageLandscape's near, middle and far Z at that moment. applyDebugVisibility reads the
 * showNavGraph flag from the landscape's custom JSON and does nothing unless the flag changed
 * since the last call. It then shows or hides every root child carrying one of the debug names.
 * Actors are created only when the flag turns on and no such child exists yet.
 */
package app.scene

import font.Fonts
import json.JsonUtil as JsonUtils
import paths.Path
import rs.lib.mp.math.Vector2
import rs.lib.mp.pixi.Circle
import rs.lib.mp.pixi.Line
import text.TextFactory
import text.TextFormat
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * Debug visualization overlay for the navigation graph.
 *
 * Creates lines and marker circles for each graph edge/node and toggles
 * their visibility based on the `showNavGraph` custom JSON flag.
 */
internal class NavGraphDebugOverlay(private val landscape: VillageLandscape) {

    /**
     * Debug actors are found again by these names alone, so no references to them are kept; any
     * other root child given one of these names is shown or hidden along with them.
     */
    companion object {
        private const val DEBUG_EDGE_NAME = "debug_edge"
        private const val DEBUG_NODE_NAME = "debug_node"
    }

    /**
     * Last applied flag value. It starts false, so a first call with the flag off returns at the
     * change check and creates nothing.
     */
    private var showDebug = false

    /** Navigation graph, built lazily on first access. */
    @get:JvmName("navGraphValue")
    private val navGraph: Path by lazy { buildNavGraph() }

    /**
     * Returns the shared lazy graph; the first call to this or to applyDebugVisibility runs
     * buildNavGraph.
     */
    fun getNavGraph(): Path = navGraph

    /**
     * Syncs overlay visibility with the showNavGraph flag (default false when absent), creating
     * the edge lines and node circles on the first switch to on.
     */
    fun applyDebugVisibility() {
        val show = JsonUtils.getBoolean(landscape.landscapeInfo.getCustomJson(), "showNavGraph", false)
        // Only a change of the flag does any work, so calling this every frame costs one JSON
        // lookup.
        if (showDebug == show) return
        showDebug = show
        val root = landscape.stage.root
        // hasChildren records whether debug actors already exist, so the later steps know whether
        // the toggle above was enough.
        var hasChildren = false
        for (child in root.children) {
            if (child.name == DEBUG_EDGE_NAME || child.name == DEBUG_NODE_NAME) {
                child.visible = show
                hasChildren = true
            }
        }
        if (!show) return
        // When actors were found they were just made visible; creating them again would stack
        // duplicate lines and circles.
        if (hasChildren) return
        val projector = landscape.getProjector()
        // create debug lines for the edges and circles for the nodes
        for (i in 0 until navGraph.size) {
            // navGraph.size is used here as the edge count for getEdge; a null edge stops the
            // whole creation with IllegalStateException.
            val edge = navGraph.getEdge(i) ?: throw IllegalStateException("Required value was null.")
            val aPoint = navGraph.getNode(edge.a).point
            val bPoint = navGraph.getNode(edge.b).point
            val line = Line()
            line.color = 0xffffff
            line.alpha = 0.15f
            // Each endpoint's x is projected from both world x and z, while y is projected from z
            // with height 0, so the line lies on the ground plane, e.g. node 0 is projected at
            // (-31.25, nearZ + 2).
            line.setStart(Vector2(projector.projectX(aPoint.values[0], aPoint.values[1]), projector.projectY(0f, aPoint.values[1])))
            line.setEnd(Vector2(projector.projectX(bPoint.values[0], bPoint.values[1]), projector.projectY(0f, bPoint.values[1])))
            line.setThickness(1f)
            val lineActor = LandscapeActor(landscape.getLandscapeView(), line)
            lineActor.name = DEBUG_EDGE_NAME
            root.addChild(lineActor)
        }
        // Each node gets a circle at world (x, 0, z) with z-order updates on, so it sorts by depth
        // among landscape actors, and a label showing the node id.
        for ((nodeId, node) in navGraph.getNodes()) {
            val point = node.point
            val circle = Circle()
            circle.color = 0xffffff
            circle.alpha = 0.15f
            circle.setRadius(15f)
            val circleActor = LandscapeActor(landscape.getLandscapeView(), circle)
            circleActor.name = DEBUG_NODE_NAME
            circleActor.zOrderUpdateEnabled = true
            circleActor.setWorldX(point.values[0])
            circleActor.setWorldY(0f)
            circleActor.setWorldZ(point.values[1])
            root.addChild(circleActor)
            val format = TextFormat(Fonts.getDefault(), 25)
            val textField = TextFactory.create(format)
            textField.setText(nodeId.toString())
            // The label sits up and left of the circle's origin; for a circle width of 30 this
            // gives x = -15 and y = -22.5.
            textField.x = -circle.width / 2
            textField.y = -circle.width * 6 / 8
            textField.pivotY = circle.pivotY
            textField.color = 0x000000
            textField.alpha = 0.7f
            textField.refresh()
            circleActor.addChild(textField)
        }
    }

    /**
     * Node ids are arbitrary and not contiguous; each point is (world x, world z), with z offset
     * from the near, middle or far depth line. Edges name node ids, so every node is added before
     * the edges that use it.
     */
    private fun buildNavGraph(): Path {
        val graph = Path()
        graph.addNode(24, Vector2(-1249.9999f, VillageLandscape.getNearZ() + 2f))
        graph.addNode(5, Vector2(-220f, VillageLandscape.getNearZ() + 30f))
        graph.addNode(0, Vector2(-31.249998f, VillageLandscape.getNearZ() + 2f))
        graph.addNode(23, Vector2(31.249998f, VillageLandscape.getNearZ()))
        graph.addNode(1, Vector2(203.12498f, VillageLandscape.getNearZ()))
        graph.addNode(21, Vector2(640.62494f, VillageLandscape.getNearZ() + 2f))
        graph.addNode(22, Vector2(1437.4999f, VillageLandscape.getNearZ() + 2f))
        graph.addNode(35, Vector2(-650f, 120f + VillageLandscape.getNearZ()))
        graph.addNode(33, Vector2(-820f, 76f + VillageLandscape.getNearZ()))
        graph.addNode(12, Vector2(-460f, 100f + VillageLandscape.getMiddleZ()))
        graph.addNode(14, Vector2(-510f, 250f + VillageLandscape.getMiddleZ()))
        // Far-row nodes sit 200 in front of farZ, and a few get +10, +20 or +30 on top of that.
        graph.addNode(15, Vector2(-510f, VillageLandscape.getFarZ() - 200f))
        graph.addNode(20, Vector2(234.37498f, 100f + VillageLandscape.getMiddleZ()))
        graph.addNode(13, Vector2(265.62497f, 250f + VillageLandscape.getMiddleZ()))
        graph.addNode(11, Vector2(218.74998f, VillageLandscape.getFarZ() - 200f))
        graph.addNode(42, Vector2(328.12497f, VillageLandscape.getFarZ() - 200f))
        graph.addNode(10, Vector2(-437.49997f, VillageLandscape.getFarZ() - 200f))
        graph.addNode(29, Vector2(517.18744f, VillageLandscape.getFarZ() - 200f))
        graph.addNode(30, Vector2(703.12494f, VillageLandscape.getFarZ() - 200f))
        graph.addNode(31, Vector2(1249.9999f, VillageLandscape.getFarZ() - 200f + 10f))
        graph.addNode(32, Vector2(2812.4998f, VillageLandscape.getFarZ() - 200f + 20f))
        graph.addNode(37, Vector2(-1312.4999f, VillageLandscape.getFarZ() - 200f + 30f))
        graph.addNode(43, Vector2(-650f, VillageLandscape.getFarZ() - 200f))
        graph.addNode(38, Vector2(-1718.7499f, VillageLandscape.getFarZ() - 200f + 30f))
        graph.addNode(39, Vector2(-2343.7498f, VillageLandscape.getFarZ() - 200f + 30f))
        graph.addNode(25, Vector2(390.62497f, 100f + VillageLandscape.getMiddleZ()))
        graph.addNode(26, Vector2(499.99997f, 100f + VillageLandscape.getMiddleZ()))
        graph.addNode(27, Vector2(0f, VillageLandscape.getFarZ() - 200f + 20f))
        graph.addNode(28, Vector2(993.74994f, VillageLandscape.getFarZ() - 200f))
        graph.addNode(9, Vector2(-281.24997f, VillageLandscape.getMiddleZ()))
        graph.addNode(34, Vector2(-218.74998f, VillageLandscape.getMiddleZ()))
        graph.addNode(2, Vector2(93.74999f, VillageLandscape.getMiddleZ()))
        graph.addNode(3, Vector2(180f, VillageLandscape.getMiddleZ()))
        graph.addNode(18, Vector2(270f, VillageLandscape.getMiddleZ() - 80f))
        graph.addNode(40, Vector2(380f, VillageLandscape.getMiddleZ() - 80f))
        graph.addNode(7, Vector2(-270f, VillageLandscape.getNearZ() + 100f))
        graph.addNode(8, Vector2(-470f, VillageLandscape.getMiddleZ() - 180f))
        graph.addNode(36, Vector2(-499.99997f, VillageLandscape.getMiddleZ() + 0))

        // Edges
        graph.addEdge(0, 23)
        // The near row is chained 0-23-1-21-22, while 0-2-3-1 gives a second route through the
        // middle row.
        graph.addEdge(23, 1)
        graph.addEdge(1, 21)
        graph.addEdge(21, 22)
        graph.addEdge(0, 2)
        graph.addEdge(2, 3)
        graph.addEdge(3, 1)
        graph.addEdge(24, 5)
        graph.addEdge(5, 0)
        graph.addEdge(5, 7)
        graph.addEdge(5, 8)
        graph.addEdge(7, 9)
        graph.addEdge(8, 36)
        // Node 43 joins the middle-row nodes 12 and 36 to the far row, and the far-row nodes 15
        // and 37 also connect to it.
        graph.addEdge(12, 43)
        graph.addEdge(9, 36)
        graph.addEdge(36, 43)
        graph.addEdge(9, 34)
        graph.addEdge(34, 2)
        graph.addEdge(3, 18)
        graph.addEdge(18, 40)
        graph.addEdge(8, 35)
        graph.addEdge(35, 33)
        graph.addEdge(9, 12)
        graph.addEdge(12, 14)
        graph.addEdge(14, 15)
        graph.addEdge(15, 10)
        graph.addEdge(10, 11)
        graph.addEdge(15, 11)
        graph.addEdge(11, 42)
        graph.addEdge(42, 29)
        graph.addEdge(29, 30)
        graph.addEdge(30, 31)
        graph.addEdge(31, 32)
        graph.addEdge(15, 43)
        graph.addEdge(43, 37)
        graph.addEdge(37, 38)
        graph.addEdge(38, 39)
        // 11-13-20 and 42-20 tie the far row back to the middle row, and 20-3 closes a loop into
        // the near routes.
        graph.addEdge(11, 13)
        graph.addEdge(42, 20)
        graph.addEdge(13, 20)
        graph.addEdge(20, 3)
        graph.addEdge(20, 25)
        graph.addEdge(25, 26)

        return graph
    }
}
