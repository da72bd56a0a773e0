// Stand-in for the document store's user identity: the signed-in user's uid.
package auth

/** The user that local data belongs to; equal uids are the same user. */
data class UserIdentity(val uid: String?)
