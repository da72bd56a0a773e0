// Stand-in for Firebase Auth phone verification: makes a code and logs it, as no SMS can be sent.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.FirebaseException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.random.Random

class PhoneAuthCredential internal constructor(internal val verificationId: String, internal val smsCode: String)

class PhoneAuthOptions private constructor(
    internal val auth: FirebaseAuth,
    internal val phoneNumber: String,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
) {
    class Builder internal constructor(private val auth: FirebaseAuth) {
        private var phoneNumber = ""
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }

        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }

        /** No code is read back from an SMS here, so timeout and activity change nothing. */
        fun setTimeout(timeout: Long, unit: TimeUnit) = this

        fun setActivity(activity: Activity) = this

        fun build() = PhoneAuthOptions(auth, phoneNumber, callbacks!!)
    }

    companion object {
        fun newBuilder(auth: FirebaseAuth) = Builder(auth)
    }
}

object PhoneAuthProvider {
    abstract class OnVerificationStateChangedCallbacks {
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}

        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)

        abstract fun onVerificationFailed(e: FirebaseException)
    }

    class ForceResendingToken internal constructor()

    /**
     * For a well-formed number (+ and 8-15 digits) makes a verification id and a 6-digit code, logs
     * the code (tag "PhoneAuth", code last) and calls onCodeSent; otherwise onVerificationFailed.
     * Callbacks come later on the main looper.
     */
    @JvmStatic
    fun verifyPhoneNumber(options: PhoneAuthOptions) {
        val callbacks = options.callbacks
        val main = Handler(Looper.getMainLooper())
        if (!Regex("\\+\\d{8,15}").matches(options.phoneNumber)) {
            main.post { callbacks.onVerificationFailed(FirebaseAuthInvalidCredentialsException("The phone number is badly formatted.")) }
            return
        }
        val id = UUID.randomUUID().toString()
        /**
         * The code is random, local and never sent. Unlike Firebase Auth, which can verify by
         * itself, this stub never calls onVerificationCompleted, so the code must always be
         * entered.
         */
        val code = "%06d".format(Random.nextInt(1_000_000))
        options.auth.verifications[id] = options.phoneNumber to code
        Log.i("PhoneAuth", "Verification code for ${options.phoneNumber}: $code")
        main.post { callbacks.onCodeSent(id, ForceResendingToken()) }
    }

    @JvmStatic
    fun getCredential(verificationId: String, code: String) = PhoneAuthCredential(verificationId, code)
}
