package metadata

/** A timed metadata event of a media stream. */
class MetadataEvent(val scheme: String, val value: String, val duration: Long, val id: Long, val data: ByteArray)
