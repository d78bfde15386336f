/*
 * Common server envelope. When state is false, message holds the error text.
 */
package org.telribex.coinalertme.models

data class CoinalertResponse<T>(
		val state: Boolean,
		val message: String,
		val data: T
)
