package com.lanritec.belvarex.cleanscript.exception

/**
 * General exception for errors running CleanScript scripts.
 * 
 * @param message - message
 * @param cause - Throwable
 */
class CleanScriptException: Exception {
    /**
     * Keeps the cause's message as this exception's message.
     */
    constructor(cause: Throwable?) : super(cause)
    
    constructor(message: String, cause: Throwable?) : super(message, cause)
    
    constructor(message: String) : super(message)

    companion object {
        // Fixed so serialized instances stay compatible across builds of this class.
        private const val serialVersionUID = -7221042765330064019L
    }
}
