/*
 * Returns the default Firestore instance, looked up again on every read of db.
 */
package app

import com.google.firebase.firestore.FirebaseFirestore

/** The app's Firestore instance, where the help boards are kept. */
object FBUtils {
    val db: FirebaseFirestore
        get() = FirebaseFirestore.getInstance()
}
