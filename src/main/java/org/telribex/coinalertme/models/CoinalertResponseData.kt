/*
 * Empty base for payloads; used directly where no fields are read.
 */
package org.telribex.coinalertme.models

open class CoinalertResponseData {
}
