package video

import channels.EventSink

/** Holds the sink that video events are delivered to. */
class VideoHandler(val eventSink: EventSink)
