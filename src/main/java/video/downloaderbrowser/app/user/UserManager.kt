/*
 * Returns the shared UserModule.instance, as UserModuleHolder does.
 */
package video.downloaderbrowser.app.user

/**
 * The registered user, for callers that ask for it by this name.
 */
object UserManager {
    @JvmStatic
    fun getInstance(): UserModule = UserModule.instance
}
