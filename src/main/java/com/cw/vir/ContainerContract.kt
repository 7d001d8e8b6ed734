/*
 * Runs suspend operations and turns any thrown Exception into a failed Result holding a
 * ContainerException with a ContainerError code. containerError throws that same exception type
 * directly.
 */
package com.cw.vir

import android.content.pm.PackageManager
import java.io.IOException
import java.util.NoSuchElementException
import java.util.concurrent.CancellationException

/**
 * Returns Nothing, so callers can use it where a value is expected, as in the if/else of
 * ContainerFilePicker.begin.
 */
internal fun containerError(code: ContainerError, message: String, cause: Throwable? = null): Nothing {
    throw ContainerException(code, message, cause)
}

internal suspend fun <T> containerResult(operation: suspend () -> T): Result<T> {
    return try {
        Result.success(operation())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // ContainerException keeps its own code. Other types map by class, and anything unlisted
        // becomes OPERATION_FAILED.
        val code = when (error) {
            is ContainerException -> error.code
            is IllegalArgumentException -> ContainerError.INVALID_ARGUMENT
            is NoSuchElementException, is PackageManager.NameNotFoundException -> ContainerError.NOT_FOUND
            is SecurityException -> ContainerError.ACCESS_DENIED
            is IOException -> ContainerError.IO
            else -> ContainerError.OPERATION_FAILED
        }
        // Always builds a new wrapper, even around a ContainerException, and keeps the original as
        // the cause. The class's simple name is used when there is no message.
        Result.failure(ContainerException(code, error.message ?: error::class.java.simpleName, error))
    }
}
