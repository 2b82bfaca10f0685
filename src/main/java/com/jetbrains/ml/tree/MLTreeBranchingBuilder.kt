/*
 * Builds one tree level that is not the lowest. buildChildren partitions the node's features
 * against the model's known features and the task's ignored ones, wraps them in a Middle node and
 * appends it to the parent's children list. It then returns a builder for the next level that
 * shares this node's own children list, so the tree fills in top-down. predict always throws on
 * this level.
 */
package com.jetbrains.ml.tree

import com.jetbrains.ml.computation.MLTreeNodeFeatures
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSession

open class MLTreeBranchingBuilder<M : MLModel<out P>, out P : Any>(
  session: MLSession<M, P>,
  mlModel: M,
  upperNodes: List<MLTree<M, P>>,
  private val prevNodeChildren: MutableList<MLTree<M, P>>,
) : MLTreeMiddleNodeBuilder<M, P>(session, upperNodes, mlModel) {
  override fun buildChildren(
    nodeFeatures: MLTreeNodeFeatures,
    nodeContext: Any?,
  ): MLTreeMiddleNodeBuilder<M, P> {
    val featurePartitioner = FeaturePartitioner(
      session.info.platform,
      mlModel.knownFeatures,
      session.info.mlTask.ignoredFeatures,
    )

    val featuresPartition = featurePartitioner.makeFeaturesPartition(nodeFeatures.featuresByProvider)

    val thisNodeChildren = mutableListOf<MLTree<M, P>>()

    val thisNode = MLTree.Middle(
      nodeFeatures.units,
      nodeContext,
      featuresPartition,
      thisNodeChildren,
      mapOf()
    )
    // Appending to the parent's list is what links this node into the tree; the returned builder
    // fills thisNodeChildren later.
    prevNodeChildren.add(thisNode)

    // With one upper node (prevNodeDepth 0) and three task levels, nLowerLevels is 3 - 0 - 1 = 2,
    // so this node's children sit on the lowest level and a leaf builder follows.
    return if (nLowerLevels == 2) {
      MLTreeLeafBuilder(session, mlModel, upperNodes + thisNode, thisNodeChildren)
    }
    else {
      check(nLowerLevels > 2)
      MLTreeBranchingBuilder(session, mlModel, upperNodes + thisNode, thisNodeChildren)
    }
  }

  override fun predict(leafFeatures: MLTreeNodeFeatures, leafContext: Any?): Nothing {
    throw Exception("""
        Impossible to make a prediction (or only log) on this level of your ML task, as it is not the lowest level.
        The node's depth is ${prevNodeDepth + 1} out of ${session.info.mlTask.levels.size}.
  
        !!! Solution: call 'buildChild' first
  
      """.trimIndent())
  }

  override fun onlyLog(leafFeatures: MLTreeNodeFeatures, leafContext: Any?): Unit = requireLowestLevel()
}
