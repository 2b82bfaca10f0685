/*
 * Runs a two-level ranking session end to end: one query node, predictions for three candidate
 * titles, one candidate logged without a prediction, and a log of whether each candidate equals
 * the query. The model divides the count of query words found in the candidate by the query's word
 * count.
 */
package com.jetbrains.ml.example

import com.jetbrains.ml.Feature
import com.jetbrains.ml.FeatureProvider
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.analysis.EventFieldsDeclarator
import com.jetbrains.ml.logs.schema.EventField
import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLPlatform
import com.jetbrains.ml.session.MLSession
import com.jetbrains.ml.session.MLSessionInfo
import com.jetbrains.ml.session.MLTask
import com.jetbrains.ml.session.MLUnitRuntimeAnalysis
import com.jetbrains.ml.tree.MLTreeRootBuilder
import com.jetbrains.ml.unit.unitsMapOf

// A task of two levels: a search query on top, its candidates below.
val query = MLUnit<String>()
val candidate = MLUnit<String>()

object QueryFeatures : FeatureProvider {
  override val unit = query
  override val declaredFeatures = setOf("words")

  // Splits on single spaces, so kotlin maven plugin has 3 words.
  override fun computeFeatures(unitSight: MLUnitsMap) = listOf(Feature("words", unitSight[query].split(" ").size))
}

// Reads the query through the candidate's sight.
object CandidateFeatures : FeatureProvider {
  override val unit = candidate
  override val declaredFeatures = setOf("matched_words")

  /**
   * Counts query words, repeats included, that appear among the candidate's words; maven plugin
   * matches 2 of 3.
   */
  override fun computeFeatures(unitSight: MLUnitsMap) =
    listOf(Feature("matched_words", unitSight[query].split(" ").count { it in unitSight[candidate].split(" ") }))
}

// The share of the query's words that the candidate holds.
object RankingModel : MLModel<Double> {
  override val knownFeatures: Map<MLUnit<*>, Set<String>> = mapOf(query to setOf("words"), candidate to setOf("matched_words"))

  /**
   * String.split always returns at least one element, so the divisor is never zero.
   */
  override fun predict(
    upperUnits: List<MLUnitsMap>,
    upperNodesContext: List<Any?>,
    featuresPerLevel: Map<MLUnit<*>, List<Feature>>,
  ): Double = (featuresPerLevel.getValue(candidate)[0].value as Int) / (featuresPerLevel.getValue(query)[0].value as Int).toDouble()
}

object SearchLog : EventFieldsDeclarator {
  val exactMatch = EventField<Boolean>("exact_match")
  override val declaration = listOf(exactMatch)
}

fun main() {
  // The candidate sees the query, which lets CandidateFeatures read it; the query sees only
  // itself.
  val task = MLTask(listOf(setOf(query), setOf(candidate)), mapOf(query to setOf(query), candidate to setOf(query, candidate)))
  val session = MLSession<RankingModel, Double>(1, MLSessionInfo(MLPlatform(listOf(QueryFeatures, CandidateFeatures)), task))

  val candidates = MLTreeRootBuilder(session, RankingModel)
    .buildChild(listOf(MLUnitInstance(query, "kotlin maven plugin")).unitsMapOf(), null)
  for (title in listOf("kotlin maven plugin", "maven plugin", "kotlin")) {
    // The three titles give 3/3, 2/3 and 1/3.
    println("$title: %.2f".format(candidates.predict(listOf(MLUnitInstance(candidate, title)).unitsMapOf(), null)))
  }
  // Adds a leaf with no prediction and does not call the model.
  candidates.onlyLog(listOf(MLUnitInstance(candidate, "java compiler")).unitsMapOf(), null)

  // Whether each candidate is the query itself, read at the root of the candidate's path.
  val analysis = MLUnitRuntimeAnalysis(candidate, listOf(SearchLog))
  // pathToRoot[0] is the root, whose units hold the query; of the predicted titles, only the first
  // equals it.
  analysis.writeAnalysis { pathToRoot, title -> listOf(EventPair(SearchLog.exactMatch, title == pathToRoot[0].units[query])) }
  for ((node, pairs) in analysis.finalizeRuntimeAnalysis(session.tree!!)) {
    println("${node.units[candidate]}: " + pairs.joinToString { "${it.field.name}=${it.data}" })
  }
}
