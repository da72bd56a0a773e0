// Stand-in for Firebase Auth (sign-in service): accounts in memory, sign-in that really checks.
package com.google.firebase.auth

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.UUID

class FirebaseUser(val uid: String, val email: String?)

class AuthResult(val user: FirebaseUser)

/** A refusal of the sign-in service (taken e-mail, weak password, unknown account). */
open class FirebaseAuthException(message: String) : FirebaseException(message)

/** A malformed e-mail or phone number, a wrong password or a wrong code. */
class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseAuthException(message)

class FirebaseAuth private constructor() {
    /** E-mail -> (password, user). */
    private val accounts = HashMap<String, Pair<String, FirebaseUser>>()
    private val phoneUsers = HashMap<String, FirebaseUser>()
    /** Verification id -> (phone number, code), filled by [PhoneAuthProvider.verifyPhoneNumber]. */
    internal val verifications = HashMap<String, Pair<String, String>>()
    /** Addresses a password reset mail was recorded for (none is really sent). */
    val sentMails = mutableListOf<String>()
    var currentUser: FirebaseUser? = null
        private set

    /**
     * Tasks here are already complete when returned, unlike Firebase Auth, which completes them
     * after the server answers. A weak password or a taken e-mail gives a plain
     * FirebaseAuthException here rather than Firebase's dedicated subclasses.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = when {
        !EMAIL.matches(email) -> refuse(FirebaseAuthInvalidCredentialsException("The email address is badly formatted."))
        password.length < 6 -> refuse(FirebaseAuthException("The password must be at least 6 characters."))
        email in accounts -> refuse(FirebaseAuthException("The email address is already in use."))
        else -> signIn(FirebaseUser(UUID.randomUUID().toString(), email).also { accounts[email] = password to it })
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email]
        return if (account?.first == password) signIn(account.second)
        else refuse(FirebaseAuthInvalidCredentialsException("The email or password is wrong."))
    }

    /** Succeeds when the code is the one made for the credential's verification id. */
    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val (phone, _) = verifications[credential.verificationId]?.takeIf { it.second == credential.smsCode }
            ?: return refuse(FirebaseAuthInvalidCredentialsException("The verification code is invalid."))
        return signIn(phoneUsers.getOrPut(phone) { FirebaseUser(UUID.randomUUID().toString(), null) })
    }

    fun sendPasswordResetEmail(email: String): Task<Void?> {
        if (email !in accounts) return Tasks.forException(FirebaseAuthException("There is no user with this email."))
        sentMails += email
        Log.i("FirebaseAuth", "Password reset mail to $email")
        return Tasks.forResult(null)
    }

    private fun refuse(e: FirebaseAuthException): Task<AuthResult> = Tasks.forException(e)

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private var instance = FirebaseAuth()

        /**
         * Needs no initialized FirebaseApp, unlike Firebase Auth, whose getInstance throws without
         * one.
         */
        fun getInstance() = instance

        /** Starts over with no accounts and no one signed in (for tests). */
        fun reset() {
            instance = FirebaseAuth()
        }
    }
}
