package uk.co.selvenex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import uk.co.selvenex.app.auth.GoogleAuth
import uk.co.selvenex.app.data.WorkdayStore

// Sign in with a test account (email + password).
// Same post-sign-in handoff as Google sign-in.
private suspend fun signInWithTestAccount(
    email: String, password: String, store: WorkdayStore,
    stack: SnapshotStateList<Screen>, session: MutableState<Session>,
    signInError: MutableState<String?>, signingIn: MutableState<Boolean>,
) {
    try {
        GoogleAuth.signInTestAccount(email, password)
        store.loadLive()
        stack.tab(Screen.Jobs)
        // Only reached once sign-in, loading and the tab switch all succeed; otherwise the session
        // stays unchanged.
        session.value = Session.In
    } catch (e: Exception) {
        // A null message falls back to the exception's simple class name.
        signInError.value = "Couldn\u2019t sign in: " + (e.message ?: e::class.java.simpleName)
    } finally {
        signingIn.value = false
    }
}
