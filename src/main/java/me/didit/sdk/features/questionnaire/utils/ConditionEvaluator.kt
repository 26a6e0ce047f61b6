/*
 * Decides, from answers keyed by field or node id, whether rules hold, which graph node comes
 * next, which nodes are reached, and whether a question is shown or required. evaluateRule is the
 * single leaf check. Conditions, branches and requiredIf combine its results with AND/OR and
 * differ only in what an absent or empty rule list means: true for the first two, false for
 * requiredIf. getNextNodeId picks the first matching branch, getVisibleNodeIds walks the graph
 * with it, and isQuestionVisible combines that walk with conditions; no state is kept between
 * calls.
 */
package me.didit.sdk.features.questionnaire.utils

import me.didit.sdk.models.session.Branch
import me.didit.sdk.models.session.BranchingRule
import me.didit.sdk.models.session.Condition
import me.didit.sdk.models.session.ConditionOperator
import me.didit.sdk.models.session.GraphNode
import me.didit.sdk.models.session.LogicOperator
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireGraph
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.models.session.RequiredIf
import me.didit.sdk.models.session.RuleValue

/**
 * Evaluates conditional rules to determine question visibility and branching.
 */
internal object ConditionEvaluator {

    /**
     * A missing or empty answer is settled by evaluateNullValue, so the operator helpers below
     * only see non-empty answers; for example, IS_NOT_EMPTY on an unanswered field yields false.
     */
    fun evaluateRule(rule: BranchingRule, answers: Map<String, QuestionnaireAnswerValue>): Boolean {
        val fieldValue = answers[rule.field]
        val ruleValue = rule.value
        if (fieldValue == null || fieldValue.isEmpty) return evaluateNullValue(rule.operator)
        return when (rule.operator) {
            ConditionOperator.EQUALS -> isEqual(fieldValue, ruleValue)
            ConditionOperator.NOT_EQUALS -> !isEqual(fieldValue, ruleValue)
            ConditionOperator.CONTAINS -> contains(fieldValue, ruleValue)
            ConditionOperator.GREATER_THAN -> compareNumeric(fieldValue, ruleValue) { a, b -> a > b }
            ConditionOperator.GREATER_THAN_OR_EQUALS -> compareNumeric(fieldValue, ruleValue) { a, b -> a >= b }
            ConditionOperator.LESS_THAN -> compareNumeric(fieldValue, ruleValue) { a, b -> a < b }
            ConditionOperator.LESS_THAN_OR_EQUALS -> compareNumeric(fieldValue, ruleValue) { a, b -> a <= b }
            ConditionOperator.IN -> isIn(fieldValue, ruleValue)
            ConditionOperator.NOT_IN -> !isIn(fieldValue, ruleValue)
            ConditionOperator.IS_EMPTY -> fieldValue.isEmpty
            ConditionOperator.IS_NOT_EMPTY -> !fieldValue.isEmpty
        }
    }

    /**
     * Only IS_EMPTY holds for an absent answer; every other operator, including NOT_EQUALS and
     * NOT_IN, yields false rather than a negation.
     */
    private fun evaluateNullValue(op: ConditionOperator): Boolean = when (op) {
        ConditionOperator.IS_EMPTY -> true
        else -> false
    }

    private fun isEqual(fieldValue: QuestionnaireAnswerValue, ruleValue: RuleValue?): Boolean {
        if (ruleValue == null) return fieldValue.isEmpty
        // Multiple-choice answers compare as sets, so order and duplicates are ignored:
        // ["a","b","b"] equals ["b","a"]. All other pairs compare through stringValue, with null
        // treated as "".
        if (fieldValue is QuestionnaireAnswerValue.MultipleChoice && ruleValue is RuleValue.ArrayValue) {
            return fieldValue.values.toSet() == ruleValue.value.toSet()
        }
        return (fieldValue.stringValue ?: "") == (ruleValue.stringValue ?: "")
    }

    /**
     * This is a case-insensitive substring test; for an array answer one matching element is
     * enough, so ["Red Car"] contains "car".
     */
    private fun contains(fieldValue: QuestionnaireAnswerValue, ruleValue: RuleValue?): Boolean {
        val rs = ruleValue?.stringValue ?: return false
        val arr = fieldValue.arrayValue
        if (arr.isNotEmpty()) return arr.any { it.lowercase().contains(rs.lowercase()) }
        return fieldValue.stringValue?.lowercase()?.contains(rs.lowercase()) ?: false
    }

    private fun compareNumeric(fieldValue: QuestionnaireAnswerValue, ruleValue: RuleValue?, comparison: (Double, Double) -> Boolean): Boolean {
        // The rule value must be numeric. A text answer is parsed, so "12.5" becomes 12.5 and
        // non-numeric text gives false. A multiple-choice answer compares by its count of
        // selections, so three selections pass GREATER_THAN 2, and other answer types give false.
        val rn = ruleValue?.doubleValue ?: return false
        val fn = when (fieldValue) {
            is QuestionnaireAnswerValue.Number -> fieldValue.value
            is QuestionnaireAnswerValue.Text -> fieldValue.value.toDoubleOrNull() ?: return false
            is QuestionnaireAnswerValue.MultipleChoice -> fieldValue.values.size.toDouble()
            else -> return false
        }
        return comparison(fn, rn)
    }

    /**
     * This holds if any selected element appears in the rule's array, using exact, case-sensitive
     * matching; a single answer is checked through its stringValue.
     */
    private fun isIn(fieldValue: QuestionnaireAnswerValue, ruleValue: RuleValue?): Boolean {
        val arr = ruleValue?.arrayValue ?: return false
        val fa = fieldValue.arrayValue
        if (fa.isNotEmpty()) return fa.any { arr.contains(it) }
        return fieldValue.stringValue?.let { arr.contains(it) } ?: false
    }

    /**
     * A null or rule-less condition counts as satisfied. Every rule is evaluated before the
     * results are combined.
     */
    fun evaluateCondition(condition: Condition?, answers: Map<String, QuestionnaireAnswerValue>): Boolean {
        if (condition == null || condition.rules.isEmpty()) return true
        val results = condition.rules.map { evaluateRule(it, answers) }
        return when (condition.logic) {
            LogicOperator.AND -> results.all { it }
            LogicOperator.OR -> results.isNotEmpty() && results.any { it }
        }
    }

    /**
     * An empty rule list always matches, so because getNextNodeId takes the first match, such a
     * branch catches every answer once it is reached.
     */
    fun evaluateBranch(branch: Branch, answers: Map<String, QuestionnaireAnswerValue>): Boolean {
        if (branch.rules.isEmpty()) return true
        val results = branch.rules.map { evaluateRule(it, answers) }
        return when (branch.logic) {
            LogicOperator.AND -> results.all { it }
            LogicOperator.OR -> results.any { it }
        }
    }

    /**
     * The default is the opposite here: no rules means not required.
     */
    fun evaluateRequiredIf(requiredIf: RequiredIf?, answers: Map<String, QuestionnaireAnswerValue>): Boolean {
        if (requiredIf == null || requiredIf.rules.isEmpty()) return false
        val results = requiredIf.rules.map { evaluateRule(it, answers) }
        return when (requiredIf.logic) {
            LogicOperator.AND -> results.all { it }
            LogicOperator.OR -> results.any { it }
        }
    }

    /**
     * The static flag wins, and requiredIf is consulted only when it is false.
     */
    fun isFieldRequired(staticRequired: Boolean, requiredIf: RequiredIf?, answers: Map<String, QuestionnaireAnswerValue>): Boolean {
        if (staticRequired) return true
        return evaluateRequiredIf(requiredIf, answers)
    }

    private fun hasNodeAnswer(nodeId: String, answers: Map<String, QuestionnaireAnswerValue>): Boolean {
        val answer = answers[nodeId] ?: return false
        return !answer.isEmpty
    }

    /**
     * Branches are tried in declared order and the first match's goto is returned; if none
     * matches, node.next is used. An unknown current id gives null.
     */
    fun getNextNodeId(currentNodeId: String, nodes: Map<String, GraphNode>, answers: Map<String, QuestionnaireAnswerValue>): String? {
        val node = nodes[currentNodeId] ?: return null
        node.branches?.forEach { branch -> if (evaluateBranch(branch, answers)) return branch.goto }
        return node.next
    }

    /**
     * The walk stops at a null next, an unknown id (after adding it), a revisited node (so cycles
     * end), or a branching node whose own answer is missing or empty. Example: start A with next
     * B, and B branches but is unanswered, giving {A, B}.
     */
    fun getVisibleNodeIds(graph: QuestionnaireGraph, answers: Map<String, QuestionnaireAnswerValue>): Set<String> {
        val visible = mutableSetOf<String>()
        var current: String? = graph.startNode
        while (current != null && current !in visible) {
            visible.add(current)
            val node = graph.nodes[current] ?: break
            if (!node.hasBranches) {
                current = node.next
            } else {
                if (!hasNodeAnswer(current, answers)) break
                current = getNextNodeId(current, graph.nodes, answers)
            }
        }
        return visible
    }

    /**
     * With a graph and node id, the question shows only if its node is reached and the node's
     * condition holds; question.condition is then ignored. Passing a precomputed visibleNodeIds
     * avoids walking the graph again on each call.
     */
    fun isQuestionVisible(question: QuestionnaireQuestion, graph: QuestionnaireGraph?, answers: Map<String, QuestionnaireAnswerValue>, visibleNodeIds: Set<String>? = null): Boolean {
        val nodeId = question.nodeId
        if (graph != null && nodeId != null) {
            val visible = visibleNodeIds ?: getVisibleNodeIds(graph, answers)
            if (nodeId !in visible) return false
            val node = graph.nodes[nodeId]
            if (node?.condition != null) return evaluateCondition(node.condition, answers)
            return true
        }
        if (question.condition != null) return evaluateCondition(question.condition, answers)
        return true
    }
}
