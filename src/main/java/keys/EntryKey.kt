package keys

/** The key of an entry; equal ids are the same key. */
data class EntryKey(val id: String)
