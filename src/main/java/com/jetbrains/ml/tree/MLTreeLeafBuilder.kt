/*
 * Builds the lowest tree level. predict partitions the leaf's features, gathers the units,
 * contexts and partitions of every ancestor plus the leaf, and asks the model for a prediction. It
 * then records a Leaf holding that prediction in the parent's children list. onlyLog records a
 * Leaf with no prediction and never calls the model. buildChildren always throws, since no level
 * lies below.
 */
package com.jetbrains.ml.tree

import com.jetbrains.ml.computation.MLTreeNodeFeatures
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSession

open class MLTreeLeafBuilder<M : MLModel<out P>, out P : Any>(
  session: MLSession<M, P>,
  mlModel: M,
  upperNodes: List<MLTree<M, P>>,
  private val prevNodeChildren: MutableList<MLTree<M, P>>,
) : MLTreeMiddleNodeBuilder<M, P>(session, upperNodes, mlModel), MLTreeBottomNodeBuilder<M, P> {
  override fun predict(
    leafFeatures: MLTreeNodeFeatures,
    leafContext: Any?,
  ): P {
    val featurePartitioner = FeaturePartitioner(
      session.info.platform,
      mlModel.knownFeatures,
      session.info.mlTask.ignoredFeatures,
    )

    // Ancestor partitions come first and the leaf's comes last, so the model receives features
    // ordered from the top level down.
    val upperNodesFeatures = upperNodes.map { it.features }
    val leafFeaturesPartition = featurePartitioner.makeFeaturesPartition(leafFeatures.featuresByProvider)

    val upperUnits = upperNodes.map { it.units }
    val upperContext = upperNodes.map { it.context }

    val prediction = mlModel.predict(
      upperUnits = upperUnits,
      upperNodesContext = upperContext,
      featuresPerLevel = extractFeaturesForModel(mlModel, upperNodesFeatures + leafFeaturesPartition),
    )

    val leaf = MLTree.Leaf<M, P>(
      leafFeatures.units,
      leafContext,
      leafFeaturesPartition,
      prediction,
      mapOf()
    )

    // The leaf is added only after the model returns, so a failing prediction adds nothing to the
    // parent's children.
    prevNodeChildren.add(leaf)

    return prediction
  }

  override fun onlyLog(
    leafFeatures: MLTreeNodeFeatures,
    leafContext: Any?,
  ) {
    val featurePartitioner = FeaturePartitioner(
      session.info.platform,
      mlModel.knownFeatures,
      session.info.mlTask.ignoredFeatures
    )

    val featuresPartition = featurePartitioner.makeFeaturesPartition(leafFeatures.featuresByProvider)

    val leaf = MLTree.Leaf<M, P>(
      leafFeatures.units,
      leafContext,
      featuresPartition,
      null,
      mapOf()
    )

    prevNodeChildren.add(leaf)
  }

  override fun buildChildren(
    nodeFeatures: MLTreeNodeFeatures,
    nodeContext: Any?,
  ): Nothing {
    throw IllegalAccessError("""
        Impossible to build a children on this level of your ML task, as it the lowest level.
  
        !!! Solution: call 'onlyLog' or 'predict' first
  
      """.trimIndent())
  }
}
