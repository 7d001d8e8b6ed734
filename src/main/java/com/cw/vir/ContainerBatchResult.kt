/*
 * Outcome of a batch: the items that succeeded, plus each failed item mapped to a string.
 */
package com.cw.vir

data class ContainerBatchResult<T>(val succeeded: List<T>, val failures: Map<T, String>)
