package playback

/** An event of the video player. */
class VideoEvent

/** A failure of the video player. */
class VideoErrorEvent(val message: String?)
