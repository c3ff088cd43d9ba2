package helpers

/** The type of ObjectPair's shared helper field. */
class SharedHelper
