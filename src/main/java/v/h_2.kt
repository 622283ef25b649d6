package v

/**
 * Payload of DispatchLambda's last branch; nothing in the app creates that kind.
 */
interface h_2 {
    fun b()
}
