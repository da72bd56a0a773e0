// Stand-in for the emoji font loader: holds the context the font config is looked up with.
package q0

import android.content.Context

class i_2(val a: Context)
