package browser

import android.content.Intent
import android.os.Bundle

/** An intent that opens a link in a custom tab, and the options to start it with. */
class TabIntent(val intent: Intent, val startOptions: Bundle?)

class CustomTabsBuilder {
    /** A VIEW intent with a session extra, which asks the browser for a custom tab. */
    fun build(): TabIntent {
        val extras = Bundle()
        extras.putBinder("android.support.customtabs.extra.SESSION", null)
        return TabIntent(Intent(Intent.ACTION_VIEW).putExtras(extras), null)
    }
}
