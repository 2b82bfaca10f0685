/*
 * Each entry partitions a node's raw features per unit and stores the finished node in
 * session.tree, replacing any tree set before. buildChildren passes the next builder the root's
 * own mutable children list, so the nodes that builder adds become the root's children.
 */
package com.jetbrains.ml.tree

import com.jetbrains.ml.computation.MLTreeNodeFeatures
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSession

/**
 * Starts the tree of [session] and sets its top node: a [MLTree.Root], or a [MLTree.SolitaryNode] on a task of one level.
 */
class MLTreeRootBuilder<M : MLModel<out P>, out P : Any>(
  session: MLSession<M, P>,
  mlModel: M,
) : MLTreeMiddleNodeBuilder<M, P>(session, listOf(), mlModel), MLTreeBottomNodeBuilder<M, P> {
  private val featurePartitioner = FeaturePartitioner(
    session.info.platform,
    mlModel.knownFeatures,
    session.info.mlTask.ignoredFeatures,
  )

  override fun buildChildren(
    nodeFeatures: MLTreeNodeFeatures,
    nodeContext: Any?,
  ): MLTreeMiddleNodeBuilder<M, P> {
    check(nLowerLevels > 1) { "Your ML task has one level: call 'onlyLog' or 'predict'" }
    // Shared, not copied: what the next builder adds here shows up as the Root's children.
    val rootChildren = mutableListOf<MLTree<M, P>>()
    val root = MLTree.Root(
      nodeFeatures.units,
      nodeContext,
      featurePartitioner.makeFeaturesPartition(nodeFeatures.featuresByProvider),
      rootChildren,
      mapOf()
    )
    session.tree = root

    // With two levels, the next level is the last, so its builder makes leaves; with more, a
    // branching builder makes middle nodes.
    return if (nLowerLevels == 2) {
      MLTreeLeafBuilder(session, mlModel, listOf(root), rootChildren)
    }
    else {
      MLTreeBranchingBuilder(session, mlModel, listOf(root), rootChildren)
    }
  }

  override fun predict(leafFeatures: MLTreeNodeFeatures, leafContext: Any?): P {
    requireLowestLevel()
    val featuresPartition = featurePartitioner.makeFeaturesPartition(leafFeatures.featuresByProvider)
    // Nothing sits above a solitary node, so both upper lists are empty.
    val prediction = mlModel.predict(
      upperUnits = listOf(),
      upperNodesContext = listOf(),
      featuresPerLevel = extractFeaturesForModel(mlModel, listOf(featuresPartition)),
    )
    session.tree = MLTree.SolitaryNode<M, P>(leafFeatures.units, leafContext, featuresPartition, prediction, mapOf())
    return prediction
  }

  override fun onlyLog(leafFeatures: MLTreeNodeFeatures, leafContext: Any?) {
    requireLowestLevel()
    val featuresPartition = featurePartitioner.makeFeaturesPartition(leafFeatures.featuresByProvider)
    // Same node as in predict, but with a null prediction and no call to the model.
    session.tree = MLTree.SolitaryNode<M, P>(leafFeatures.units, leafContext, featuresPartition, null, mapOf())
  }
}
