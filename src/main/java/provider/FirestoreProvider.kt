/*
 * A single shared instance builds a query over the whole help board collection. initialize() must
 * run before anything reads AppSession.queryProvider.
 */
package provider

import app.FBUtils
import app.bridge.AppSession
import com.google.firebase.firestore.Query

/** Builds the help board's query; initialize() hands it to AppSession for the HelpList command. */
class FirestoreProvider private constructor() {
    fun initialize() {
        AppSession.queryProvider = this
    }

    /**
     * No filter or ordering is applied; every document in the collection matches.
     */
    fun build(): Query = FBUtils.db.collection(HELP_BOARD)

    companion object {
        const val HELP_BOARD = "iBestie_Help"
        private val instance = FirestoreProvider()

        fun getInstance(): FirestoreProvider = instance
    }
}
