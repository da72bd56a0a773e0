/*
 * After each page load, reads the saved profile name and image from the "kzn" preferences. It then
 * runs a kind 0 PendingTask with them directly on the calling thread.
 */
package app

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import app.bridge.PendingTask
import com.cyberex.ibestie.MainActivity

/** Hands the saved profile (empty when nothing is saved) to the page once it has loaded. */
class PageLoadClient(private val activity: MainActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        val pref = activity.getSharedPreferences("kzn", Context.MODE_PRIVATE)
        // A missing or null preference becomes empty text, so PendingTask never receives null.
        val name = pref.getString("Profile_Name", "") ?: ""
        val image = pref.getString("Profile_Image", "") ?: ""
        PendingTask(activity, name, image, 0).run()
    }
}
