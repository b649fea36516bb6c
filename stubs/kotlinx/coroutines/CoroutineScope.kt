// Stands in for the coroutine scope the host hands to services; nothing here launches coroutines.
package kotlinx.coroutines

/**
 * Unlike kotlinx.coroutines, this lacks the coroutineContext property.
 */
interface CoroutineScope
