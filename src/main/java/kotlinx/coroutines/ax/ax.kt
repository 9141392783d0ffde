package kotlinx.coroutines

/**
 * The callers' short name for kotlinx.coroutines.Dispatchers: b() is Main, c() is IO.
 */
object ax {
    @JvmStatic
    fun b(): CoroutineDispatcher = Dispatchers.Main

    @JvmStatic
    fun c(): CoroutineDispatcher = Dispatchers.IO
}
