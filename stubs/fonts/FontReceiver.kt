// Stand-in for the fonts library's font request callback.
package fonts

import android.graphics.Typeface

/** Told when a requested font has loaded. */
fun interface FontReceiver {
    fun onFontLoaded(typeface: Typeface)
}
