/*
 * Signs in with the given credentials, then loads live store data, opens the Jobs tab and reports
 * the session, in that order.
 */
package uk.co.selvenex.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import uk.co.selvenex.app.auth.GoogleAuth
import uk.co.selvenex.app.data.WorkdayStore

// Sign in with a test account (email + password).
// Same post-sign-in handoff as Google sign-in.
internal suspend fun signInWithTestAccount(
    email: String, password: String, store: WorkdayStore,
    stack: SnapshotStateList<Screen>, session: (Session) -> Unit,
    signInError: (String?) -> Unit, signingIn: (Boolean) -> Unit,
) {
    try {
        GoogleAuth.signInTestAccount(email, password)
        store.loadLive()
        stack.tab(Screen.Jobs)
        // Reported last, so the session becomes In only after loading and navigation both succeed.
        session(Session.In)
    } catch (e: Exception) {
        // Uses the exception class name when the message is null, so the error never shows just
        // the prefix.
        signInError("Couldn’t sign in: " + (e.message ?: e::class.java.simpleName))
    } finally {
        signingIn(false)
    }
}
