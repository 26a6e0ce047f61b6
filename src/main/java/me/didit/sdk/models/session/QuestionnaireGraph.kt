/*
 * Models the questionnaire's branching data as Gson reads it: nodes keyed by id, each with ordered
 * branches whose rules combine by AND or OR and lead to goto, plus condition and required_if rule
 * sets of the same shape. Rule operands keep their JSON type through RuleValue's adapter, so they
 * can be compared as text, numbers or lists.
 */
package me.didit.sdk.models.session

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type

/**
 * The questionnaire's path: the walk starts at [startNode] and goes from node to node by their
 * branches or `next`. A question sits on the node named by its `nodeId`; since a branching node
 * is tested by its own answer, that node id is the question's id.
 */
data class QuestionnaireGraph(
    @SerializedName("start_node") val startNode: String? = null,
    @SerializedName("nodes") val nodes: Map<String, GraphNode> = emptyMap(),
)

/**
 * Every field has a default, so a node given as {} has no branches, no next and no condition.
 */
data class GraphNode(
    @SerializedName("branches") val branches: List<Branch>? = null,
    @SerializedName("next") val next: String? = null,
    @SerializedName("has_branches") val hasBranches: Boolean = false,
    @SerializedName("condition") val condition: Condition? = null,
)

/**
 * goto is a node id looked up in the graph's nodes; a branch without logic uses AND.
 */
data class Branch(
    @SerializedName("rules") val rules: List<BranchingRule> = emptyList(),
    @SerializedName("logic") val logic: LogicOperator = LogicOperator.AND,
    @SerializedName("goto") val goto: String? = null,
)

data class Condition(
    @SerializedName("rules") val rules: List<BranchingRule> = emptyList(),
    @SerializedName("logic") val logic: LogicOperator = LogicOperator.AND,
)

data class RequiredIf(
    @SerializedName("rules") val rules: List<BranchingRule> = emptyList(),
    @SerializedName("logic") val logic: LogicOperator = LogicOperator.AND,
)

/** [field] is the id of the question whose answer is tested. */
data class BranchingRule(
    @SerializedName("field") val field: String = "",
    @SerializedName("operator") val operator: ConditionOperator = ConditionOperator.EQUALS,
    @SerializedName("value") val value: RuleValue? = null,
)

/**
 * An operator string not listed here reads as null under Gson's enum handling; the EQUALS default
 * applies only when the key is missing.
 */
enum class ConditionOperator {
    @SerializedName("equals") EQUALS,
    @SerializedName("not_equals") NOT_EQUALS,
    @SerializedName("contains") CONTAINS,
    @SerializedName("greater_than") GREATER_THAN,
    @SerializedName("greater_than_or_equals") GREATER_THAN_OR_EQUALS,
    @SerializedName("less_than") LESS_THAN,
    @SerializedName("less_than_or_equals") LESS_THAN_OR_EQUALS,
    @SerializedName("in") IN,
    @SerializedName("not_in") NOT_IN,
    @SerializedName("is_empty") IS_EMPTY,
    @SerializedName("is_not_empty") IS_NOT_EMPTY,
}

enum class LogicOperator {
    @SerializedName("and") AND,
    @SerializedName("or") OR,
}

/**
 * A rule's operand as the JSON gives it: a string, a number, a boolean or a list of strings. Its
 * forms read like the answers' ([QuestionnaireAnswerValue.stringValue] and `arrayValue`).
 */
@JsonAdapter(RuleValue.Adapter::class)
sealed class RuleValue {
    data class StringValue(val value: String) : RuleValue()
    data class NumberValue(val value: Double) : RuleValue()
    data class BooleanValue(val value: Boolean) : RuleValue()
    /**
     * The adapter reads each element with asString, so a list [1, 2] becomes ["1", "2"].
     */
    data class ArrayValue(val value: List<String>) : RuleValue()

    /**
     * Numbers print as Double text, so 5 gives "5.0"; lists join with bare commas, so ["a", "b"]
     * gives "a,b".
     */
    val stringValue: String?
        get() = when (this) {
            is StringValue -> value
            is NumberValue -> value.toString()
            is BooleanValue -> value.toString()
            is ArrayValue -> value.joinToString(",")
        }

    /**
     * Only numbers and numeric text convert: "12.5" gives 12.5, while "abc", booleans and lists
     * give null.
     */
    val doubleValue: Double?
        get() = when (this) {
            is NumberValue -> value
            is StringValue -> value.toDoubleOrNull()
            else -> null
        }

    /**
     * A single string becomes a one-item list; numbers and booleans give null.
     */
    val arrayValue: List<String>?
        get() = when (this) {
            is ArrayValue -> value
            is StringValue -> listOf(value)
            else -> null
        }

    /**
     * Serialize writes each form back as the JSON type it came from, so rules survive
     * NextStepResponse.applyTo, which turns step data into a JSON tree and back.
     */
    internal class Adapter : JsonDeserializer<RuleValue>, JsonSerializer<RuleValue> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): RuleValue? =
            when {
                json.isJsonArray -> ArrayValue(json.asJsonArray.map { it.asString })
                !json.isJsonPrimitive -> null
                // Booleans are tested before numbers and strings, so true stays a BooleanValue
                // while a quoted "true" becomes a StringValue.
                json.asJsonPrimitive.isBoolean -> BooleanValue(json.asBoolean)
                // JSON numbers become Doubles, so 3 is held as 3.0.
                json.asJsonPrimitive.isNumber -> NumberValue(json.asDouble)
                else -> StringValue(json.asString)
            }

        override fun serialize(src: RuleValue, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
            when (src) {
                is StringValue -> JsonPrimitive(src.value)
                is NumberValue -> JsonPrimitive(src.value)
                is BooleanValue -> JsonPrimitive(src.value)
                is ArrayValue -> JsonArray().apply { src.value.forEach { add(it) } }
            }
    }
}
