/*
 * Kinds of failure a credential provider can report, each carrying only a message; sign-in tests
 * expect each subclass to become its own AuthErrorType.
 */
package credentialerrors

/** A credential provider's failure. */
open class ProviderException(message: String?) : Exception(message)

class CancelException(message: String?) : ProviderException(message)

class InterruptedException(message: String?) : ProviderException(message)

class ConfigurationException(message: String?) : ProviderException(message)

class UnsupportedException(message: String?) : ProviderException(message)

class NoCredentialException(message: String?) : ProviderException(message)
