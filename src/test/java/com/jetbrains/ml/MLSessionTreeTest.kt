package com.jetbrains.ml

import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLPlatform
import com.jetbrains.ml.session.MLSession
import com.jetbrains.ml.session.MLSessionInfo
import com.jetbrains.ml.session.MLTask
import com.jetbrains.ml.tree.MLTree
import com.jetbrains.ml.tree.MLTreeRootBuilder
import com.jetbrains.ml.unit.unitsMapOf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MLSessionTreeTest {
  private val top = MLUnit<String>("top")
  private val middle = MLUnit<String>("middle")
  private val bottom = MLUnit<String>("bottom")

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
    val model = SumModel(
      mapOf(top to setOf("declared", "extra"), middle to setOf("top_length"), bottom to setOf("used", "ignored")),
    )

    val prediction = MLTreeRootBuilder(session, model)
      .buildChild(unitsOf(top, "four"), null)
      .buildChild(unitsOf(middle, "m"), null)
      .predict(unitsOf(bottom, "b"), null)

    assertEquals(115, prediction)
    assertEquals(
      mapOf(
        top to listOf(Feature("declared", 1), Feature("extra", 10)),
        middle to listOf(Feature("top_length", 4)),
        bottom to listOf(Feature("used", 100)),
      ),
      model.lastFeatures,
    )
    val root = session.tree as MLTree.Root
    assertEquals(listOf(Feature("extra", 10)), root.features.getValue(top).nonDeclaredUsed)
    assertEquals(115, ((root.children.single() as MLTree.Middle).children.single() as MLTree.Leaf).prediction)
  }

  @Test
  fun `onlyLog records a leaf with no prediction and does not call the model`() {
    val session = sessionOf(listOf(top, bottom), lengthOf(top), lengthOf(bottom))
    val model = SumModel(mapOf(bottom to setOf("bottom")))

    MLTreeRootBuilder(session, model).buildChild(unitsOf(top, "t"), null).onlyLog(unitsOf(bottom, "b"), null)

    val leaf = (session.tree as MLTree.Root).children.single() as MLTree.Leaf
    assertNull(leaf.prediction)
    assertEquals(listOf(Feature("bottom", 1)), leaf.features.getValue(bottom).declaredUsed)
    assertNull(model.lastFeatures)
  }

  @Test
  fun `a task of one level predicts on the top builder into a solitary node`() {
    val session = sessionOf(listOf(top), lengthOf(top))

    assertEquals(4, MLTreeRootBuilder(session, SumModel(mapOf(top to setOf("top")))).predict(unitsOf(top, "four"), null))
    assertEquals(4, (session.tree as MLTree.SolitaryNode).prediction)
  }

  @Test
  fun `builders refuse calls on the wrong level and a unit on two levels`() {
    val topBuilder = MLTreeRootBuilder(sessionOf(listOf(top, middle, bottom), lengthOf(top)), SumModel(mapOf()))
    assertThrows<IllegalStateException> { topBuilder.onlyLog(unitsOf(top, "t"), null) }
    val middleBuilder = topBuilder.buildChild(unitsOf(top, "t"), null)
    assertThrows<Exception> { middleBuilder.predict(unitsOf(middle, "m"), null) }
    assertThrows<IllegalStateException> { middleBuilder.onlyLog(unitsOf(middle, "m"), null) }
    val leafBuilder = middleBuilder.buildChild(unitsOf(middle, "m"), null)
    assertThrows<IllegalAccessError> { leafBuilder.buildChild(unitsOf(bottom, "b"), null) }
    val oneLevel = MLTreeRootBuilder(sessionOf(listOf(top), lengthOf(top)), SumModel(mapOf()))
    assertThrows<IllegalStateException> { oneLevel.buildChild(unitsOf(top, "t"), null) }

    val sameUnitTwice = MLTreeRootBuilder(sessionOf(listOf(top, top), lengthOf(top)), SumModel(mapOf(top to setOf("top"))))
    val lowerBuilder = sameUnitTwice.buildChild(unitsOf(top, "upper"), null)
    assertThrows<IllegalArgumentException> { lowerBuilder.predict(unitsOf(top, "lower"), null) }
  }
}

private class LambdaFeatureProvider(
  override val unit: MLUnit<*>,
  override val declaredFeatures: Set<String>,
  private val compute: (MLUnitsMap) -> List<Feature>,
) : FeatureProvider {
  override fun computeFeatures(unitSight: MLUnitsMap): List<Feature> = compute(unitSight)
}

/**
 * Predicts the sum of the Int features it gets, and keeps them.
 */
private class SumModel(override val knownFeatures: Map<MLUnit<*>, Set<String>>) : MLModel<Int> {
  var lastFeatures: Map<MLUnit<*>, List<Feature>>? = null

  override fun predict(
    upperUnits: List<MLUnitsMap>,
    upperNodesContext: List<Any?>,
    featuresPerLevel: Map<MLUnit<*>, List<Feature>>,
  ): Int {
    lastFeatures = featuresPerLevel
    return featuresPerLevel.values.flatten().sumOf { it.value as Int }
  }
}

/**
 * One unit a level, seeing itself and the units above it.
 */
private fun sessionOf(levels: List<MLUnit<*>>, vararg providers: FeatureProvider, ignored: Map<MLUnit<*>, Set<String>> = mapOf()) =
  MLSession<SumModel, Int>(
    1,
    MLSessionInfo(
      MLPlatform(providers.toList()),
      MLTask(levels.map { setOf(it) }, levels.associateWith { levels.take(levels.indexOf(it) + 1).toSet() }, ignored),
    ),
  )

private fun unitsOf(unit: MLUnit<String>, value: String): MLUnitsMap = listOf(MLUnitInstance(unit, value)).unitsMapOf()

/**
 * Declares one feature, named as the unit: the length of the unit's instance.
 */
private fun lengthOf(unit: MLUnit<String>) = LambdaFeatureProvider(unit, setOf("$unit")) { listOf(Feature("$unit", it[unit].length)) }
