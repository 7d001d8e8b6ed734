/*
 * Carries a ContainerError code. As an IllegalStateException, it can be caught as one.
 */
package com.cw.vir

class ContainerException(val code: ContainerError, message: String, cause: Throwable? = null) : IllegalStateException(message, cause)
