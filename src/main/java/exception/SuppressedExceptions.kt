/*
 * Adds one throwable to another's suppressed list by calling Throwable.addSuppressed through
 * reflection, and supplies a DefaultExceptionCollectionStrategy from newStrategy; both methods are
 * open so subclasses can replace either behaviour.
 */
package exception

import java.lang.reflect.Method
import strategy.DefaultExceptionCollectionStrategy
import strategy.ExceptionCollectionStrategy

open class SuppressedExceptions {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // When no single-Throwable addSuppressed method was found, the null-safe call skips the
        // invocation and the exception is not recorded.
        ThrowableMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun newStrategy(): ExceptionCollectionStrategy = DefaultExceptionCollectionStrategy()

    // Looked up lazily via reflection on first use
    private object ThrowableMethods {
        val getSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull { it.name == "getSuppressed" }
        val addSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull { it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java }
    }
}
