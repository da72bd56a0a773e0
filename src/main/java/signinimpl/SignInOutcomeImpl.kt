/*
 * Carries the found account's id and name, either of which may be null.
 */
package signinimpl

import signin.SignInOutcome

/** A sign-in that found the user's account record. */
class SignInOutcomeImpl(val account: Account) : SignInOutcome {
    data class Account(val userId: String?, val userName: String?)
}
