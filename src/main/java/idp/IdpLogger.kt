package idp

/** The logger of an identity provider's sign-in. */
class IdpLogger
