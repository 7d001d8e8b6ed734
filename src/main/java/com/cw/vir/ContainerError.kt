/*
 * Failure categories carried by ContainerException and assigned in containerResult.
 */
package com.cw.vir

enum class ContainerError {
    INVALID_ARGUMENT,
    NOT_FOUND,
    ENGINE_UNAVAILABLE,
    ACCESS_DENIED,
    UNSUPPORTED,
    PICKER_UNAVAILABLE,
    INSTALL_FAILED,
    IO,
    OPERATION_FAILED,
}
