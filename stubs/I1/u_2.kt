// Stand-in for the emoji font config lookup: finds an installed font provider.
package I1

import android.content.Context
import android.content.Intent
import android.net.Uri
import Q.r_2

/** A font config; b is its metadata loader. */
class u_2(val b: Any) {
    companion object {
        /** Config for the first provider answering the emoji font action; null when none is installed. */
        fun f(context: Context): u_2? {
            val provider = context.packageManager
                .queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
                .firstOrNull()?.providerInfo ?: return null
            return u_2(r_2(context, Uri.parse("content://${provider.authority}")))
        }
    }
}
