/*
 * Drives MLTreeRootBuilder end to end with string units and a summing model. It checks the tree
 * each session ends with, the features the model receives after partitioning, the errors raised on
 * wrong-level calls, and how MLUnitRuntimeAnalysis collects, validates and finalizes log pairs.
 * The helpers give each level one unit, and each unit sees itself and the units above it.
 */
package com.jetbrains.ml

import com.jetbrains.ml.analysis.EventFieldsDeclarator
import com.jetbrains.ml.logs.schema.EventField
import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLPlatform
import com.jetbrains.ml.session.MLSession
import com.jetbrains.ml.session.MLSessionInfo
import com.jetbrains.ml.session.MLTask
import com.jetbrains.ml.session.MLUnitRuntimeAnalysis
import com.jetbrains.ml.tree.MLTree
import com.jetbrains.ml.tree.MLTreeRootBuilder
import com.jetbrains.ml.unit.unitsMapOf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MLSessionTreeTest {
  private val top = MLUnit<String>()
  private val middle = MLUnit<String>()
  private val bottom = MLUnit<String>()
  private val length = EventField<Int>("length")
  private val topValue = EventField<String>("top")
  /**
   * Allows exactly these two fields; the analysis tests write others to trigger the checks.
   */
  private val declarator = object : EventFieldsDeclarator {
    override val declaration = listOf(length, topValue)
  }

  @Test
  fun `predict gets the known and not ignored features of all three levels`() {
    val session = sessionOf(
      listOf(top, middle, bottom),
      LambdaFeatureProvider(top, setOf("declared")) { listOf(Feature("declared", 1), Feature("extra", 10)) },
      LambdaFeatureProvider(middle, setOf()) { listOf(Feature("top_length", it[top].length)) },
      LambdaFeatureProvider(bottom, setOf("used", "ignored")) {
        listOf(Feature("used", 100), Feature("ignored", 1000), Feature("unknown", 10000))
      },
      ignored = mapOf(bottom to setOf("ignored")),
    )
    // Bottom's ignored is known to the model, so only the task's ignore list drops it; unknown is
    // dropped because the model does not know it.
    val model = SumModel(mapOf(top to setOf("declared", "extra"), middle to setOf("top_length"), bottom to setOf("used", "ignored")))

    val prediction = MLTreeRootBuilder(session, model)
      .buildChild(unitsOf(top, "four"), null)
      .buildChild(unitsOf(middle, "m"), null)
      .predict(unitsOf(bottom, "b"), null)

    // 1 + 10 + 4 + 100: top's declared and extra, the length of four, and used.
    assertEquals(115, prediction)
    val expectedFeatures = listOf(Feature("declared", 1), Feature("extra", 10), Feature("top_length", 4), Feature("used", 100))
    // The assertion fixes the order the model receives features in, top level first.
    assertEquals(expectedFeatures, model.lastFeatures!!.values.flatten())
    assertEquals(115, (((session.tree as MLTree.Root).children[0] as MLTree.Middle).children[0] as MLTree.Leaf).prediction)
  }

  @Test
  fun `onlyLog records a leaf with no prediction and does not call the model`() {
    val session = sessionOf(listOf(top, bottom))
    val model = SumModel(mapOf())

    MLTreeRootBuilder(session, model).buildChild(unitsOf(top, "t"), null).onlyLog(unitsOf(bottom, "b"), null)

    val leaf = (session.tree as MLTree.Root).children.single() as MLTree.Leaf
    assertEquals(null, leaf.prediction)
    // Still null, so the model's predict never ran.
    assertEquals(null, model.lastFeatures)
  }

  @Test
  fun `a task of one level predicts on the top builder into a solitary node`() {
    // With one level, the root builder itself must predict; the length of four is 4.
    val session = sessionOf(listOf(top), lengthOf(top))

    assertEquals(4, MLTreeRootBuilder(session, SumModel(mapOf(top to setOf("length")))).predict(unitsOf(top, "four"), null))
    assertEquals(4, (session.tree as MLTree.SolitaryNode).prediction)
  }

  @Test
  fun `builders refuse calls on the wrong level and a unit on two levels`() {
    val topBuilder = MLTreeRootBuilder(sessionOf(listOf(top, middle, bottom)), SumModel(mapOf()))
    // With three levels, the top builder has more than one level below, so requireLowestLevel
    // throws.
    assertThrows<IllegalStateException> { topBuilder.onlyLog(unitsOf(top, "t"), null) }
    val middleBuilder = topBuilder.buildChild(unitsOf(top, "t"), null)
    // The middle builder is not the lowest, so both predict and onlyLog are refused.
    assertThrows<Exception> { middleBuilder.predict(unitsOf(middle, "m"), null) }
    assertThrows<IllegalStateException> { middleBuilder.onlyLog(unitsOf(middle, "m"), null) }
    val leafBuilder = middleBuilder.buildChild(unitsOf(middle, "m"), null)
    // The lowest level's builder is expected to refuse further building with IllegalAccessError,
    // unlike the other cases.
    assertThrows<IllegalAccessError> { leafBuilder.buildChild(unitsOf(bottom, "b"), null) }
    val oneLevel = MLTreeRootBuilder(sessionOf(listOf(top)), SumModel(mapOf()))
    assertThrows<IllegalStateException> { oneLevel.buildChild(unitsOf(top, "t"), null) }

    // The same unit on both levels: building the child works, but predicting on the lower level is
    // expected to fail with IllegalArgumentException.
    val sameUnitTwice = MLTreeRootBuilder(sessionOf(listOf(top, top), lengthOf(top)), SumModel(mapOf(top to setOf("length"))))
    val lowerBuilder = sameUnitTwice.buildChild(unitsOf(top, "upper"), null)
    assertThrows<IllegalArgumentException> { lowerBuilder.predict(unitsOf(top, "lower"), null) }
  }

  /**
   * Builds a two-level tree with one leaf logged per string, under a root whose top instance is t.
   */
  private fun treeOfLeaves(vararg leaves: String): MLTree.ATopNode<SumModel, Int> {
    val session = sessionOf(listOf(top, bottom))
    val leafBuilder = MLTreeRootBuilder(session, SumModel(mapOf())).buildChild(unitsOf(top, "t"), null)
    leaves.forEach { leafBuilder.onlyLog(unitsOf(bottom, it), null) }
    return session.tree!!
  }

  @Test
  fun `finalized analysis gives each node of the unit the pairs of its producers in order`() {
    val analysis = MLUnitRuntimeAnalysis(bottom, listOf(declarator))
    analysis.writeAnalysis { _, leaf -> if (leaf == "a") listOf() else listOf(EventPair(length, leaf.length)) }
    analysis.writeAnalysis { path, leaf -> if (leaf == "a") listOf() else listOf(EventPair(topValue, path[0].units[top])) }

    val result = analysis.finalizeRuntimeAnalysis(treeOfLeaves("a", "bb"))

    // Leaf a got no pairs from either producer and is expected to be absent; bb gets length 2
    // first, then the root's top value t from path[0], in producer order.
    assertEquals(listOf("bb" to listOf(2, "t")), result.map { (node, pairs) -> node.units[bottom] to pairs.map { it.data } })
  }

  @Test
  fun `analysis refuses undeclared and repeated fields, and stays open until finalized`() {
    val tree = treeOfLeaves("a")
    val analysis = MLUnitRuntimeAnalysis(bottom, listOf(declarator))
    // The producer lambda captures this var, so each reassignment changes what the next finalize
    // reads.
    var pairs = listOf<EventPair<*>>(EventPair(EventField<Int>("stray"), 1))
    analysis.writeAnalysis { _, _ -> pairs }
    // stray is not in the declaration.
    assertThrows<IllegalArgumentException> { analysis.finalizeRuntimeAnalysis(tree) }
    pairs = listOf(EventPair(length, 1), EventPair(length, 2))
    // length written twice for one node.
    assertThrows<IllegalArgumentException> { analysis.finalizeRuntimeAnalysis(tree) }
    // A failed finalize is expected to leave the analysis open to more producers.
    analysis.writeAnalysis { _, _ -> listOf(EventPair(topValue, "late")) }
    pairs = listOf(EventPair(length, 1))

    assertEquals(2, analysis.finalizeRuntimeAnalysis(tree).values.single().size)
    // Once finalized, adding a producer is refused.
    assertThrows<IllegalArgumentException> { analysis.writeAnalysis { _, _ -> listOf() } }
  }
}

/**
 * Adapts a lambda to FeatureProvider so each test defines its features inline.
 */
private class LambdaFeatureProvider(
  override val unit: MLUnit<*>,
  override val declaredFeatures: Set<String>,
  private val compute: (MLUnitsMap) -> List<Feature>,
) : FeatureProvider {
  override fun computeFeatures(unitSight: MLUnitsMap): List<Feature> = compute(unitSight)
}

// Predicts the sum of the Int features it gets, and keeps them.
private class SumModel(override val knownFeatures: Map<MLUnit<*>, Set<String>>) : MLModel<Int> {
  /**
   * Stays null until predict runs, which lets tests see whether the model was called.
   */
  var lastFeatures: Map<MLUnit<*>, List<Feature>>? = null

  override fun predict(
    upperUnits: List<MLUnitsMap>,
    upperNodesContext: List<Any?>,
    featuresPerLevel: Map<MLUnit<*>, List<Feature>>,
  ): Int {
    lastFeatures = featuresPerLevel
    // Throws ClassCastException if a received feature is not an Int.
    return featuresPerLevel.values.flatten().sumOf { it.value as Int }
  }
}

// One unit a level, seeing itself and the units above it.
private fun sessionOf(levels: List<MLUnit<*>>, vararg providers: FeatureProvider, ignored: Map<MLUnit<*>, Set<String>> = mapOf()) =
  MLSession<SumModel, Int>(
    1,
    MLSessionInfo(
      MLPlatform(providers.toList()),
      MLTask(levels.map { setOf(it) }, levels.associateWith { levels.take(levels.indexOf(it) + 1).toSet() }, ignored),
    ),
  )

/**
 * Wraps one instance in the map form that buildChild, predict and onlyLog take.
 */
private fun unitsOf(unit: MLUnit<String>, value: String): MLUnitsMap = listOf(MLUnitInstance(unit, value)).unitsMapOf()

/**
 * Reads the unit's own instance, so the unit must be in its own sight, which sessionOf provides.
 */
private fun lengthOf(unit: MLUnit<String>) = LambdaFeatureProvider(unit, setOf("length")) { listOf(Feature("length", it[unit].length)) }
