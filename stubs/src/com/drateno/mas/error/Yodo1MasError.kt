// Stand-in for the Drateno MAS ad SDK (not served by the registry): an ad's error.
package com.drateno.mas.error

class Yodo1MasError(val code: Int, override val message: String) : Exception(message)
