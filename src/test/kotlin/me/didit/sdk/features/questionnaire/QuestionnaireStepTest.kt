/*
 * Runs questionnaire sessions through the whole flow and checks both what the screen shows and
 * which answers StubBackend records on submission. In one test, q1's answer decides whether q2 is
 * on the path; required questions block Continue, and an answer to a question that becomes hidden
 * is dropped. In the other, files are added to a file question through the system picker until
 * max_files is reached. The click helper lets the screen settle before it taps, and answers reads
 * the recorded questionnaire answers, which stay null until a submission succeeds.
 */
package me.didit.sdk.features.questionnaire

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import java.io.File
import me.didit.sdk.VerificationResult
import me.didit.sdk.testing.FlowRunner
import me.didit.sdk.testing.StubBackend
import me.didit.sdk.testing.flowComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuestionnaireStepTest {
    @get:Rule
    val compose = flowComposeRule()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Clicks [text] once the screen has settled (a focused field may still scroll it into view). */
    private fun FlowRunner.click(text: String) {
        // Counts pump iterations; the first 31 checks fail by short-circuit, so at least 31 frames
        // pass and any scrolling to a focused field finishes before the target is checked.
        var frames = 0
        waitFor {
            // Content that fits has nothing to scroll.
            frames++ > 30 && runCatching { compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.assertIsDisplayed() }.isSuccess
        }
        // Tapped only once the node has been displayed, so the click lands on its settled
        // position.
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Null-safe all the way down: null while no questionnaire has been submitted.
     */
    private fun answers(token: String) =
        StubBackend.record(token).getAsJsonObject("state").getAsJsonObject("questionnaire")?.getAsJsonObject("answers")

    @Test
    fun answerABranchesToQuestionTwoAnswerBSkipsItAndRequiredAnswersBlock() {
        // q1 goes to q2 only when its answer equals "a", and otherwise to q3; q2 leads to q3. A
        // required title is shown with " *", so q3 appears as plain "How many?".
        val token = StubBackend.createSession(
            """{"steps": ["questionnaire"], "step_data": {
              "questionnaire_questions": [
                {"id": "q1", "node_id": "q1", "type": "single_choice", "title": "Pick one", "required": true,
                 "choices": [{"value": "a", "label": "Option A"}, {"value": "b", "label": "Option B"}]},
                {"id": "q2", "node_id": "q2", "type": "text", "title": "Why A?", "required": true},
                {"id": "q3", "node_id": "q3", "type": "number", "title": "How many?"}],
              "questionnaire_graph": {"start_node": "q1", "nodes": {
                "q1": {"has_branches": true, "next": "q3",
                       "branches": [{"rules": [{"field": "q1", "operator": "equals", "value": "a"}], "goto": "q2"}]},
                "q2": {"next": "q3"}, "q3": {}}}}}"""
        )
        val flow = FlowRunner(compose, token)
        flow.waitFor { shown("Option A") }
        // The walk stops at the unanswered branching question.
        assertFalse(shown("Why A? *") || shown("How many?"))

        // Choosing A puts q2 and then q3 on the path.
        flow.click("Option A")
        flow.waitFor { shown("Why A? *") && shown("How many?") }
        // q2 is required and still empty, so Continue shows the error and sends nothing.
        flow.click("Continue")
        flow.waitFor { shown("This question is required.") }
        assertNull(answers(token))

        // An answer to a question that B then hides is not sent.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Because")
        // B takes the branch away, and q2 with the "Because" typed into it disappears.
        flow.click("Option B")
        flow.waitFor { !shown("Why A? *") }
        // With q2 gone, the first text field is q3's number field.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("3")
        flow.click("Continue")
        assertTrue(flow.awaitResult() is VerificationResult.Completed)
        // The number is sent as a double (3 becomes 3.0), and q2's text is absent.
        assertEquals(JsonParser.parseString("""{"q1": {"value": "b"}, "q3": {"value": 3.0}}"""), answers(token))
    }

    @Test
    fun aFileQuestionTakesTwoFilesUpToItsMaxFiles() {
        // A file question with no node_id or graph, so it is always shown; max_files caps it at
        // two.
        val token = StubBackend.createSession(
            """{"steps": ["questionnaire"], "step_data": {"questionnaire_questions": [
                {"id": "docs", "type": "file", "title": "Documents", "required": true, "max_files": 2}]}}"""
        )
        val app = ApplicationProvider.getApplicationContext<Application>()
        val flow = FlowRunner(compose, token)
        for (name in listOf("a.txt", "b.txt")) {
            // FileProvider.getUriForFile throws for files outside the provider's configured paths;
            // the cache directory works here.
            val file = File(app.cacheDir, name).apply { writeText("content of $name") }
            flow.click("Add file")
            flow.click("Choose a document")
            // Takes the intent that "Choose a document" started for a result, checks that it is a
            // GET_CONTENT picker, and answers it with the file's content URI.
            flow.scenario.onActivity { activity ->
                val picker = shadowOf(activity).nextStartedActivityForResult.intent
                assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
                val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
                shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
            }
            // A picked file appears by its name once it has been read.
            flow.waitFor { shown(name) }
        }
        // At the limit the add button is gone.
        assertFalse(shown("Add file"))
        flow.click("Continue")
        assertTrue(flow.awaitResult() is VerificationResult.Completed)
        // The answer is the list of file names in the order they were picked.
        assertEquals(JsonParser.parseString("""{"docs": {"value": ["a.txt", "b.txt"]}}"""), answers(token))
    }
}
