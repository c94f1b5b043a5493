// Stand-in for the sign-in service (Firebase Auth, not served by any registry here): only the members
// auth/GoogleAuth.kt calls. It keeps the signed-in user in memory and hands out real completed Tasks
// (play-services-tasks), so GoogleAuth's `await()` works. The user's ID token is the account's email,
// or the Google ID token it was given; the office stand-in (stubs/office) looks the user up by it.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (email.isBlank() || password.isEmpty()) {
            return Tasks.forException(IllegalArgumentException("Enter an email and a password."))
        }
        return signedIn(FirebaseUser(email))
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = signedIn(FirebaseUser(credential.idToken))

    fun signOut() {
        currentUser = null
    }

    private fun signedIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(private val token: String) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(token))
}

class GetTokenResult internal constructor(val token: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

class AuthCredential internal constructor(internal val idToken: String)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken.orEmpty())
}
