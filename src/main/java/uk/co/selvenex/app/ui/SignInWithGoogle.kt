package uk.co.selvenex.app.ui

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import uk.co.selvenex.app.auth.GoogleAuth
import uk.co.selvenex.app.data.WorkdayStore

// Sign the user in with Google, load the live data and open the Jobs tab.
// Any failure is shown as a sign-in error; the busy flag is always cleared.
internal suspend fun signInWithGoogle(
    context: Context, store: WorkdayStore,
    stack: SnapshotStateList<Screen>, session: (Session) -> Unit,
    signInError: (String?) -> Unit, signingIn: (Boolean) -> Unit,
) {
    try {
        GoogleAuth.signIn(context)
        store.loadLive()
        stack.tab(Screen.Jobs)
        // Set last, so any earlier failure leaves the session as it was.
        session(Session.In)
    } catch (e: Exception) {
        // Uses the exception class name when the message is null.
        signInError("Couldn’t sign in: " + (e.message ?: e::class.java.simpleName))
    } finally {
        signingIn(false)
    }
}
