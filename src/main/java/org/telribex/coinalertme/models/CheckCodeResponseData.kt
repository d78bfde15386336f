/*
 * Payload of check_code and anonymous start, carrying the session hash.
 */
package org.telribex.coinalertme.models

class CheckCodeResponseData(val hash: String) : CoinalertResponseData()
