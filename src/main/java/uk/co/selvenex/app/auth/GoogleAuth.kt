/*
 * Signs the user into Firebase, either by picking a Google account through Credential Manager and
 * exchanging its Google ID token for a Firebase credential, or, in debug builds only, with an
 * email and password. All members share the FirebaseAuth instance, so idToken only succeeds after
 * a sign-in has completed and before signOut.
 */
package uk.co.selvenex.app.auth

import android.content.Context

import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider

import kotlinx.coroutines.tasks.await

import uk.co.selvenex.app.BuildConfig

/** Google Sign-In via Credential Manager, then Firebase sign-in with the Google ID token. */
object GoogleAuth {

    /**
     * Looked up on each access rather than stored, so every member works against the same default
     * Firebase instance.
     */
    val auth: FirebaseAuth get() = FirebaseAuth.getInstance()

    suspend fun signIn(context: Context) {
        val signInOption = GetSignInWithGoogleOption.Builder("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").build()
        val request = GetCredentialRequest.Builder().addCredentialOption(signInOption).build()
        val result = CredentialManager.create(context).getCredential(context, request)
        val token = GoogleIdTokenCredential.createFrom(result.credential.data).idToken

        val credential = GoogleAuthProvider.getCredential(token, null)
        auth.signInWithCredential(credential).await()
    }

    suspend fun signInTestAccount(email: String, password: String) {
        // Throws IllegalStateException in release builds before any sign-in request is made.
        check(BuildConfig.DEBUG) { "Test accounts are only for debug builds." }
        auth.signInWithEmailAndPassword(email.trim(), password).await()
    }

    /** The current user's Firebase ID token (cached unless expired). */
    suspend fun idToken(): String =
        auth.currentUser?.getIdToken(false)?.await()?.token
            ?: error("Not signed in")

    fun signOut() = auth.signOut()
}
