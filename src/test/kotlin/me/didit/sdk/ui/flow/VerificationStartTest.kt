package me.didit.sdk.ui.flow

import java.net.ServerSocket
import me.didit.sdk.VerificationError
import me.didit.sdk.VerificationResult
import me.didit.sdk.VerificationStatus
import me.didit.sdk.testing.FlowRunner
import me.didit.sdk.testing.StubBackend
import me.didit.sdk.testing.flowComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VerificationStartTest {
    @get:Rule
    val compose = flowComposeRule()

    @Test
    fun aSessionAtItsEndCompletesWithTheServersStatus() {
        val token = StubBackend.createSession("""{"steps": [], "final_status": "Declined"}""")
        val result = FlowRunner(compose, token).awaitResult() as VerificationResult.Completed
        assertEquals(VerificationStatus.DECLINED, result.session.status)
        assertEquals(StubBackend.record(token).getAsJsonObject("session").get("session_id").asString, result.session.sessionId)
    }

    @Test
    fun anUnknownTokenOrAnUnreachableServerFails() {
        val unknown = FlowRunner(compose, "no-such-token").awaitResult() as VerificationResult.Failed
        assertTrue(unknown.error is VerificationError.SessionNotFound)
        assertNull(unknown.session)

        // The test expects nothing to listen on port 1 of the loopback address, so the request
        // fails to connect.
        val unreachable = FlowRunner(compose, "any", baseUrl = "http://127.0.0.1:1").awaitResult() as VerificationResult.Failed
        assertTrue(unreachable.error is VerificationError.Network)
    }

    @Test
    fun aStepWithoutAScreenEndsWithAnError() {
        val token = StubBackend.createSession("""{"steps": ["selfie_video"]}""")
        val result = FlowRunner(compose, token).awaitResult() as VerificationResult.Failed
        assertEquals("selfie_video", (result.error as VerificationError.UnsupportedStep).step)
        // Unlike the unknown token, this failure carries the session; its status is still PENDING
        // because the step never ran.
        assertEquals(VerificationStatus.PENDING, result.session!!.status)
    }

    @Test
    fun leavingTheFlowCancelsIt() {
        // A server that never answers keeps the flow loading until it is left.
        ServerSocket(0).use { silent ->
            val flow = FlowRunner(compose, "any", baseUrl = "http://127.0.0.1:${silent.localPort}")
            // The socket is bound but never answers, so the flow is still waiting when the
            // activity is closed.
            flow.scenario.close()
            assertTrue(flow.awaitResult() is VerificationResult.Cancelled)
        }
    }
}
