/*
 * Holds process-wide state that page commands share between separate calls.
 */
package app.bridge

import provider.FirestoreProvider

/** State shared by the page commands while the app runs. */
object AppSession {
    /** Set by PhoneVerificationCallbacks when a code was sent; veriCode checks the code against it. */
    var verificationId: String = ""

    /**
     * Set by FirestoreProvider.initialize(); reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var queryProvider: FirestoreProvider
}
