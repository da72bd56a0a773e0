/*
 * Exposes callNativeWebMenu to page script; because bridge calls arrive off the UI thread, it
 * wraps the arguments in a WebCommandRunnable posted to the activity's UI thread.
 */
package app.bridge

import android.webkit.JavascriptInterface

import com.cyberex.ibestie.MainActivity

class WebMenuBridge(val activity: MainActivity) {
    @JavascriptInterface
    fun callNativeWebMenu(menu: String, value1: String, value2: String, value3: String, value4: String) {
        activity.runOnUiThread(WebCommandRunnable(menu, value1, value2, activity, value4, value3))
    }
}
