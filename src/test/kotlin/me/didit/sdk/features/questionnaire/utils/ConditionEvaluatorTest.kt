/*
 * Pins down ConditionEvaluator's rule semantics operator by operator for each answer type. It then
 * checks how rules join into conditions and required_if, and how a questionnaire graph read from
 * step data is walked. Every single-rule case goes through holds, which evaluates one
 * BranchingRule on field "f" against a one-entry answer map. The last test builds its graph the
 * way NextStepResponse merges reply data, twice, so the walk runs on a graph that has been written
 * back to JSON and read again.
 */
package me.didit.sdk.features.questionnaire.utils

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.BranchingRule
import me.didit.sdk.models.session.Condition
import me.didit.sdk.models.session.ConditionOperator
import me.didit.sdk.models.session.ConditionOperator.CONTAINS
import me.didit.sdk.models.session.ConditionOperator.EQUALS
import me.didit.sdk.models.session.ConditionOperator.GREATER_THAN
import me.didit.sdk.models.session.ConditionOperator.GREATER_THAN_OR_EQUALS
import me.didit.sdk.models.session.ConditionOperator.IN
import me.didit.sdk.models.session.ConditionOperator.IS_EMPTY
import me.didit.sdk.models.session.ConditionOperator.IS_NOT_EMPTY
import me.didit.sdk.models.session.ConditionOperator.LESS_THAN
import me.didit.sdk.models.session.ConditionOperator.LESS_THAN_OR_EQUALS
import me.didit.sdk.models.session.ConditionOperator.NOT_EQUALS
import me.didit.sdk.models.session.ConditionOperator.NOT_IN
import me.didit.sdk.models.session.LogicOperator
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireAnswerValue.MultipleChoice
import me.didit.sdk.models.session.QuestionnaireAnswerValue.Number
import me.didit.sdk.models.session.QuestionnaireAnswerValue.SingleChoice
import me.didit.sdk.models.session.QuestionnaireAnswerValue.Text
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.models.session.RequiredIf
import me.didit.sdk.models.session.RuleValue
import me.didit.sdk.models.session.RuleValue.ArrayValue
import me.didit.sdk.models.session.RuleValue.NumberValue
import me.didit.sdk.models.session.RuleValue.StringValue
import me.didit.sdk.models.session.SessionStepData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConditionEvaluatorTest {
    /**
     * Wraps one operator and rule value into a rule on field "f", with the answer stored under
     * "f".
     */
    private fun holds(answer: QuestionnaireAnswerValue, op: ConditionOperator, value: RuleValue?) =
        ConditionEvaluator.evaluateRule(BranchingRule("f", op, value), mapOf("f" to answer))

    @Test
    fun textOperators() {
        val text = Text("Hello World")
        assertTrue(holds(text, EQUALS, StringValue("Hello World")))
        // EQUALS on text is case-sensitive.
        assertFalse(holds(text, EQUALS, StringValue("hello world")))
        assertTrue(holds(text, NOT_EQUALS, StringValue("Hello")))
        // CONTAINS ignores case: "WORLD" is found in "Hello World".
        assertTrue(holds(text, CONTAINS, StringValue("WORLD")))
        assertTrue(holds(text, IN, ArrayValue(listOf("x", "Hello World"))))
        // IN compares text case-sensitively against each listed value.
        assertFalse(holds(text, IN, ArrayValue(listOf("hello world"))))
        assertTrue(holds(text, NOT_IN, ArrayValue(listOf("x"))))
        // Text is compared as a number when it reads as one.
        assertTrue(holds(Text("10"), GREATER_THAN, NumberValue(9.0)))
        // Text that does not parse as a number makes every numeric comparison false.
        assertFalse(holds(Text("ten"), GREATER_THAN, NumberValue(9.0)))
        // A single-choice value is not read as a number, even when it looks like one.
        assertFalse(holds(SingleChoice("10"), GREATER_THAN, NumberValue(9.0)))
    }

    @Test
    fun numberOperators() {
        val five = Number(5.0)
        assertTrue(holds(five, GREATER_THAN_OR_EQUALS, NumberValue(5.0)))
        assertFalse(holds(five, GREATER_THAN, NumberValue(5.0)))
        // A string rule value is parsed as a number: 5 < 5.5 holds.
        assertTrue(holds(five, LESS_THAN, StringValue("5.5")))
        assertTrue(holds(five, LESS_THAN_OR_EQUALS, NumberValue(5.0)))
        assertTrue(holds(five, EQUALS, NumberValue(5.0)))
        // A rule value that does not parse makes the comparison false rather than failing.
        assertFalse(holds(five, LESS_THAN, StringValue("many")))
        // Zero is an answer.
        assertTrue(holds(Number(0.0), IS_NOT_EMPTY, null))
    }

    @Test
    fun multipleChoiceOperators() {
        val picked = MultipleChoice(listOf("a", "b"))
        // EQUALS compares the selections as sets, so order and duplicates do not matter: {a, b}
        // equals [b, a, a].
        assertTrue(holds(picked, EQUALS, ArrayValue(listOf("b", "a", "a"))))
        // A subset is not equal.
        assertFalse(holds(picked, EQUALS, ArrayValue(listOf("a"))))
        // IN holds when any chosen value is in the list; here "b" is.
        assertTrue(holds(picked, IN, ArrayValue(listOf("b", "z"))))
        // NOT_IN fails as soon as one chosen value is in the list.
        assertFalse(holds(picked, NOT_IN, ArrayValue(listOf("b"))))
        // CONTAINS matches a chosen value without regard to case.
        assertTrue(holds(picked, CONTAINS, StringValue("B")))
        // Numeric comparisons count the choices.
        assertTrue(holds(picked, GREATER_THAN, NumberValue(1.0)))
        assertFalse(holds(picked, GREATER_THAN, NumberValue(2.0)))
    }

    @Test
    fun anUnansweredFieldMatchesOnlyIsEmpty() {
        // Whitespace-only text, an empty selection and a field with no answer all count as
        // unanswered; every operator except IS_EMPTY is then false, NOT_EQUALS and NOT_IN
        // included. op.name labels the assertion that fails.
        for (op in ConditionOperator.entries) {
            assertEquals(op.name, op == IS_EMPTY, holds(Text("  "), op, StringValue("x")))
            assertEquals(op.name, op == IS_EMPTY, holds(MultipleChoice(emptyList()), op, ArrayValue(listOf("x"))))
            assertEquals(op.name, op == IS_EMPTY, ConditionEvaluator.evaluateRule(BranchingRule("other", op, StringValue("x")), emptyMap()))
        }
    }

    @Test
    fun conditionsAndRequiredIfJoinTheirRules() {
        val answers = mapOf("f" to Text("a"))
        val yes = BranchingRule("f", EQUALS, StringValue("a"))
        val no = BranchingRule("f", EQUALS, StringValue("b"))
        // AND: one false rule fails the whole condition.
        assertFalse(ConditionEvaluator.evaluateCondition(Condition(listOf(yes, no), LogicOperator.AND), answers))
        // OR: one true rule is enough, wherever it stands in the list.
        assertTrue(ConditionEvaluator.evaluateCondition(Condition(listOf(no, yes), LogicOperator.OR), answers))
        // A condition with no rules holds, so the question it guards is shown.
        assertTrue(ConditionEvaluator.evaluateCondition(Condition(emptyList()), answers))
        // Without rules a question is shown, but not required.
        assertFalse(ConditionEvaluator.isFieldRequired(false, RequiredIf(emptyList()), answers))
        // A required_if whose OR'd rules match makes an optional field required.
        assertTrue(ConditionEvaluator.isFieldRequired(false, RequiredIf(listOf(no, yes), LogicOperator.OR), answers))
        // A field marked required with no required_if stays required.
        assertTrue(ConditionEvaluator.isFieldRequired(true, null, answers))
    }

    @Test
    fun theGraphFromTheStepDataIsWalkedByTheAnswers() {
        // Merged as steps' replies merge it; the second merge writes the rule values back to JSON.
        val merged = NextStepResponse(
            stepData = JsonParser.parseString(
                """{"questionnaire_graph": {"start_node": "q1", "nodes": {
                  "q1": {"has_branches": true, "next": "q3", "branches": [
                    {"rules": [{"field": "q1", "operator": "in", "value": ["a", "c"]}], "goto": "q2"}]},
                  "q2": {"next": "q3", "condition": {"rules": [{"field": "q1", "operator": "not_equals", "value": "c"}]}},
                  "q3": {"next": "q1"}}}}"""
            ).asJsonObject,
        ).applyTo(SessionStepData())
        // The second merge brings no step data, so the graph must survive it; !! fails the test if
        // it is lost.
        val graph = NextStepResponse(stepData = JsonObject()).applyTo(merged).questionnaireGraph!!
        // A null answer gives an empty map, meaning q1 is unanswered.
        fun visible(answer: String?) = ConditionEvaluator.getVisibleNodeIds(graph, answer?.let { mapOf("q1" to SingleChoice(it)) }.orEmpty())

        // The walk stops at the unanswered branching node q1.
        assertEquals(setOf("q1"), visible(null))
        // The walk ends where it loops back to q1.
        assertEquals(setOf("q1", "q2", "q3"), visible("a"))
        // "b" misses the branch, so q1 falls through to its next, q3.
        assertEquals(setOf("q1", "q3"), visible("b"))
        // q2 is on c's path, but its node's condition hides it.
        val q2 = QuestionnaireQuestion(id = "q2", nodeId = "q2")
        // "c" takes the branch to q2, but q2's own not_equals "c" condition fails.
        assertFalse(ConditionEvaluator.isQuestionVisible(q2, graph, mapOf("q1" to SingleChoice("c"))))
        // "a" both takes the branch and passes q2's condition.
        assertTrue(ConditionEvaluator.isQuestionVisible(q2, graph, mapOf("q1" to SingleChoice("a"))))
    }
}
