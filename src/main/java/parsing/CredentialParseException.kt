package parsing

/** A credential's data could not be read. */
class CredentialParseException(cause: Throwable) : Exception(cause)
