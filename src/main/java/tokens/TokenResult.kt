package tokens

/** The user's ID token. */
class TokenResult(val token: String?)
