package messaging

import android.os.IBinder

/** A messenger reached through the binder of the compat interface. */
class MessengerCompat(val binder: IBinder)
