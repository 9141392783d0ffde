/*
 * Returns UserModule.instance, the same object that UserManager.getInstance returns.
 */
package video.downloaderbrowser.app.user

/**
 * The registered user, for callers that ask for the user manager by this name.
 */
object UserModuleHolder {
    @JvmStatic
    fun getUserManager(): UserModule = UserModule.instance
}
