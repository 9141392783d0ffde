/*
 * Keeps a per-user "private folder" of media files: it checks and stores the folder password,
 * moves files in and out by renaming them on disk, and keeps local database rows and a server list
 * in step. Moving a file in or deleting it writes or flags a database row with needSync;
 * syncPrivateFile later sends the flagged rows to the server and clears or removes them. An
 * in-memory list, created only by getCacheList, is edited by every method that changes rows, so
 * that list and the database stay matched. Password checks store error counts and a lockout end
 * time in MmkvHelper, which checkPrivateFolderPasswordInErrorTime then reads.
 */
package me.vd.lib.file.manager.manager

import android.media.MediaScannerConnection
import android.text.TextUtils
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.dt.libbase.mmkv.MmkvHelper
import me.vd.lib.file.manager.ContextRef
import me.vd.lib.file.manager.media.MediaInfoExtractor
import me.vd.lib.file.manager.db.AppDataBase
import me.vd.lib.file.manager.model.file.AudioModel
import me.vd.lib.file.manager.model.file.MediaModel
import me.vd.lib.file.manager.model.file.PictureModel
import me.vd.lib.file.manager.model.file.VideoModel
import me.vd.lib.file.manager.model.file.privatefolder.PrivateFile
import me.vd.lib.file.manager.network.api.FileApiManager
import me.vd.lib.file.manager.network.api.PrivateFolderHttpService
import me.vd.lib.file.manager.network.api.PrivateFolderHttpService.Companion.PrivateFolderRequestBody
import me.vd.lib.log.glog.GLog
import me.vd.lib.vdutils.utils.TimeFormatUtils
import me.vd.lib.vdutils.utils.UrlUtils

/**
 * Single instance reached through instant or getInstant. Its state is the cache list and two mode
 * flags, none of which is saved.
 */
class PrivateFolderManager private constructor() {

    /**
     * 私密库是否被修改过
     */
    @Volatile
    private var privateFolderChanged = false

    /**
     * 进入私密模式时置为true，离开私密模式时置为false
     */
    private var inPrivateModel = false

    /**
     * 私库文件列表缓存，凡是通过本类操作私库数据库，都对缓存进行相应的修改
     */
    private var privateFileListCache: ArrayList<PrivateFile>? = null

    /**
     * When true, password, create, find and reset calls use fixed local answers and make no
     * network call.
     */
    var isDebug: Boolean = false


    /**
     * 获取私密文件夹密码
     */
    suspend fun getPrivateFolderPassword(): String {
        // In debug mode the fixed value is returned and MmkvHelper and the server are not
        // consulted.
        if (isDebug) {
            return "1234"
        }
        // The local copy is used first; the server is asked only when that copy is empty.
        var pwd = MmkvHelper.getInstance().getString("key_private_folder_pwd", "")
        if (pwd.isEmpty()) {
            val response = PrivateFolderHttpService.getInstant().checkPrivateFolder(FileApiManager.getInstance().userId)
            // A missing password in the response gives an empty string, which is returned but not
            // stored, so the next call asks the server again.
            pwd = response.data?.password ?: ""

            if (pwd.isNotEmpty()) {
                saveFolderPassword(pwd)
            }
        }
        return pwd
    }

    /**
     * 进入私密模式，并在后台同步私密文件
     */
    fun enterPrivateModel() {
        // The flag is set at once; the background sync starts after it and does not delay the
        // caller.
        inPrivateModel = true
        // Sync errors are caught and logged so they do not escape into GlobalScope, but callers
        // never see whether the sync finished.
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    instant.syncPrivateFile()
                } catch (e: Exception) {
                    GLog.e(e.message)
                }
            }
        }
    }

    /**
     * 离开私密模式，并在后台同步私密文件
     */
    fun leavePrivateModel() {
        // Leaving runs the same background sync as entering; only the flag differs.
        inPrivateModel = false
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    instant.syncPrivateFile()
                } catch (e: Exception) {
                    GLog.e(e.message)
                }
            }
        }
    }

    /**
     * 判断私密库是否修改过，true：修改过
     */
    @get:Synchronized
    val isPrivateFolderChange: Boolean get() = privateFolderChanged

    /**
     * 检测是否进入私密模式
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun checkEnterPrivateModel(): Boolean {
        // Reads the plain in-memory flag, which is false again after the process restarts.
        return inPrivateModel
    }

    suspend fun checkPrivateFolderPasswordInErrorTime(): Boolean {
        // 错误次数过多，1分钟后才能继续输入
        val errorEndTime = MmkvHelper.getInstance().getLong("key_private_folder_pwd_error_end_time")
        // A stored end time of 0, which a correct password writes, always gives false.
        return System.currentTimeMillis() < errorEndTime
    }

    /**
     * 检测私密文件夹的密码，连续错误6次后冻结1分钟，6次以内正确密码，则直接允许访问，并清空错误次数
     *
     * @param password 输入的密码
     */
    suspend fun checkPrivateFolderPasswordLocal(password: String): Boolean {
        // The stored password is the encoded form saved by create, reset or find, so the input is
        // encoded the same way before the two are compared.
        val remotePwd = if (isDebug) "1234" else MmkvHelper.getInstance().getString("key_private_folder_pwd", "")
        val encodePwd = FileApiManager.getInstance().fileActionCallback?.encode(password) ?: password
        // 密码正确，清空输错次数
        val isRight = remotePwd == encodePwd
        if (!isRight) {
            val oldTimes: Int = MmkvHelper.getInstance().getInt("key_private_folder_pwd_error_times")
            // The count wraps from 6 back to 1, so wrong inputs count 1, 2, … 6, 1, …; for
            // example, a stored 5 becomes 6 and starts a 60-second lockout. This method does not
            // check that lockout itself.
            val newTime = oldTimes % 6 + 1
            MmkvHelper.getInstance().put("key_private_folder_pwd_error_times", newTime)
            if (newTime == 6) {
                MmkvHelper.getInstance()
                    .put("key_private_folder_pwd_error_end_time", System.currentTimeMillis() + 60 * 1000L)
            }
        } else {
            // A correct password clears both the count and the lockout end time, even partway
            // through a series of errors.
            MmkvHelper.getInstance().put("key_private_folder_pwd_error_times", 0)
            MmkvHelper.getInstance().put("key_private_folder_pwd_error_end_time", 0)
        }
        return isRight
    }

    /**
     * 创建私密文件夹
     */
    @Suppress("MemberVisibilityCanBePrivate")
    suspend fun createPrivateFolder(pwd: String, email: String): Boolean {
        // Both formats are checked before debug mode, so invalid input fails even in debug.
        if (!checkPasswordFormat(pwd)) {
            return false
        }

        if (!checkEmailFormat(email)) {
            return false
        }

        if (isDebug) {
            return true
        }

        val requestBody = PrivateFolderRequestBody()
        requestBody.userId = FileApiManager.getInstance().userId
        // Without an encode callback the raw password is sent and stored.
        requestBody.passWord = FileApiManager.getInstance().fileActionCallback?.encode(pwd) ?: pwd
        requestBody.email = email

        val baseResponseResponse = PrivateFolderHttpService.getInstant().createPrivateFolder(requestBody)
        return if (baseResponseResponse.isSuccess) {
            // The encoded value sent to the server is cached, so checkPrivateFolderPasswordLocal
            // can compare it locally.
            saveFolderPassword(requestBody.passWord)
            true
        } else {
            false
        }
    }

    /**
     * 找回密码
     *
     * @param email
     */
    suspend fun findPrivateFolderPwd(email: String): Boolean {
        // 检测邮箱合法性
        if (!checkEmailFormat(email)) return false

        if (isDebug) {
            // Debug mode accepts only one fixed address and leaves errorCode untouched.
            return "1234@mail.example" == email
        }

        val requestBody = PrivateFolderRequestBody()
        requestBody.userId = FileApiManager.getInstance().userId
        requestBody.email = email

        val baseResponse = PrivateFolderHttpService.getInstant().findPrivateFolderPwd(requestBody.userId, requestBody.email)
        return if (baseResponse.isSuccess) {
            // The response data is stored as the new local password; a null body stores an empty
            // string.
            saveFolderPassword(baseResponse.data ?: "")
            true
        } else {
            // The failure code is kept in the companion and read through errorCode; a later
            // success does not reset it.
            PrivateFolderManager.errorCode = baseResponse.errorCode
            false
        }
    }

    /**
     * 重置密码
     *
     * @param oldPwd
     * @param newPwd
     */
    suspend fun resetPrivateFolderPwd(oldPwd: String, newPwd: String): Boolean {
        // Both passwords must pass the 4-digit check before anything is sent.
        if (!checkPasswordFormat(oldPwd)) {
            return false
        }
        if (!checkPasswordFormat(newPwd)) {
            return false
        }

        if (isDebug) {
            // In debug mode only the old password is checked, and against the fixed value; nothing
            // is stored.
            return oldPwd == "1234"
        }

        val requestBody = PrivateFolderRequestBody()
        requestBody.userId = FileApiManager.getInstance().userId
        // 新旧密码都经过编码
        requestBody.oldPwd = FileApiManager.getInstance().fileActionCallback?.encode(oldPwd) ?: oldPwd
        requestBody.newPwd = FileApiManager.getInstance().fileActionCallback?.encode(newPwd) ?: newPwd
        val baseResponse = PrivateFolderHttpService.getInstant().resetPrivateFolderPwd(
            requestBody.userId, requestBody.oldPwd, requestBody.newPwd
        )
        return if (baseResponse.isSuccess) {
            // 缓存新的密码
            saveFolderPassword(requestBody.newPwd)
            true
        } else {
            false
        }
    }

    /**
     * 移入私库，实际就是重命名文件并写入数据库
     *
     * @param mediaModel
     * @return 重命名后的私密文件，失败返回null
     */
    fun addPrivateFile(mediaModel: MediaModel): PrivateFile? {
        // Returns null without touching disk when the source path is missing or its file does not
        // exist.
        val privateFile = toPrivateFile(mediaModel) ?: return null
        // The target is the original path with its suffix removed, so "/sdcard/DCIM/a.jpg" is
        // renamed toward "/sdcard/DCIM/a". The returned path then replaces that name.
        val newPath = MediaManager.getInstance().renameMediaFile(mediaModel.mediaLocalPath!!, privateFile.filePathName, true)

        if (newPath == null) return null

        // The final path must be set before the cache add and the insert, because rows are later
        // looked up by filePathName.
        privateFile.filePathName = newPath
        // When the cache has not been loaded yet, only the database gets the new row.
        privateFileListCache?.add(privateFile)
        AppDataBase.getInstant().privateFileDao().insertPrivateFile(privateFile)
        return privateFile
    }


    /**
     * 将私密文件移回原路径，原路径已存在文件时重命名为 私密路径_时间戳.后缀
     *
     * @param privateFile
     * @return 是否移出成功
     */
    suspend fun movePrivateFileToNormal(privateFile: PrivateFile): Boolean {

        // Fails without changing the database or cache when the private file is gone or the rename
        // fails.
        val oriPath = moveToOriginalPath(privateFile) ?: return false
        // 需要上报
        val entity: PrivateFile? = AppDataBase.getInstant().privateFileDao().getPrivateFile(privateFile.filePathName)
        // A row already reported to the server (needSync 0) is kept as a delete marker for
        // syncPrivateFile; a row never reported, or no row, is removed outright.
        if (entity != null && entity.needSync == 0) {
            privateFile.delete = 1
            privateFile.needSync = 1
            privateFileListCache?.remove(privateFile)
            AppDataBase.getInstant().privateFileDao().updatePrivateFile(privateFile)
        } else {
            privateFileListCache?.remove(privateFile)
            AppDataBase.getInstant().privateFileDao().deletePrivateFile(privateFile)
        }

        // A file whose mediaType is not audio, picture or video gets no media model, so it is
        // moved back but neither re-listed nor scanned.
        val mediaModel = PrivateFolderManager.convertToMediaFile(privateFile)
        mediaModel?.let {
            mediaModel.mediaLocalPath = oriPath
            MediaManager.getInstance().addMediaFile(mediaModel)
            MediaFileOperations().scanFile(oriPath)
        }
        return true
    }

    /**
     * 私密图片一次性移出到普通文件，采用重命名后，统一扫描的方式
     *
     * @param privateFiles
     */
    suspend fun movePrivateFilesToNormal(privateFiles: List<PrivateFile>) {
        // Files are renamed first, and database rows are looked up by the private paths of the
        // moved files only. Moved files without a row get no database change.
        val movedPaths = privateFiles.map { moveToOriginalPath(it) }
        // movedPaths is parallel to privateFiles, so index i tells whether file i was renamed.
        val movedFiles = privateFiles.filterIndexed { index, _ -> movedPaths[index] != null }
        val tmpListFileName = movedFiles.map { it.filePathName }
        // Rows are fetched by private path, which is still the value stored in each PrivateFile.
        val dbPrivateFiles = AppDataBase.getInstant().privateFileDao().getPrivateFilesByFileNames(tmpListFileName)

        // 数据库更新
        val filesNeedDelete = dbPrivateFiles.filter { it.needSync == 1 }
        // needSync 1 marks rows the server never received, so they are removed with no delete
        // report.
        if (filesNeedDelete.isNotEmpty()) {
            AppDataBase.getInstant().privateFileDao().deletePrivateFileList(filesNeedDelete)
        }

        // Reported rows become delete markers that the next syncPrivateFile sends and then
        // removes.
        val filesNeedUpdate = dbPrivateFiles.filter { it.needSync == 0 }
        if (filesNeedUpdate.isNotEmpty()) {
            filesNeedUpdate.forEach {
                it.needSync = 1
                it.delete = 1
            }
            AppDataBase.getInstant().privateFileDao().updatePrivateFileList(filesNeedUpdate)
        }

        // 移动文件，与数据库无关
        privateFileListCache?.removeAll(movedFiles)

        val mediaModels = ArrayList<MediaModel>()
        // Only the restored paths of moved files are passed to the scanner.
        val pathArray = movedPaths.filterNotNull().toTypedArray()
        // Walks all files and uses the index to find each restored path, skipping files whose
        // rename failed.
        privateFiles.forEachIndexed { index, privateFile ->
            val mediaModel = convertToMediaFile(privateFile)
            movedPaths[index]?.let {
                // Only a moved file's media model is added, with its restored path.
                mediaModel?.mediaLocalPath = it
                mediaModel?.let { model ->
                    mediaModels.add(model)
                }
            }
        }
        // 添加到普通媒体列表中
        MediaManager.getInstance().addMediaFiles(mediaModels)
        // 扫描移出的文件
        MediaScannerConnection.scanFile(ContextRef.getInstance().context, pathArray, null) { path, uri ->
            GLog.i("onScanCompleted : $path")
        }
    }

    /**
     * 删除私密文件
     *
     * @param privateFile
     */
    suspend fun deletePrivateFile(privateFile: PrivateFile) {
        // Uses the same keep-or-remove rule as movePrivateFileToNormal, except that here the file
        // is deleted from disk afterward.
        val entity = AppDataBase.getInstant().privateFileDao().getPrivateFile(privateFile.filePathName)
        // 需要上报
        if (entity != null && entity.needSync == 0) {
            privateFile.delete = 1
            privateFile.needSync = 1
            privateFileListCache?.remove(privateFile)
            AppDataBase.getInstant().privateFileDao().updatePrivateFile(privateFile)
        } else {
            privateFileListCache?.remove(privateFile)
            AppDataBase.getInstant().privateFileDao().deletePrivateFile(privateFile)
        }

        // The disk file is deleted after the database change, so it is deleted even when no row
        // exists.
        MediaManager.getInstance().deleteFile(privateFile.filePathName)
    }

    /**
     * 批量删除
     */
    suspend fun deletePrivateFiles(privateFiles: List<PrivateFile>) {
        // Files without a database row get no row change but are still removed from the cache and
        // from disk.
        val tmpListFileName = privateFiles.map { it.filePathName }
        val dbPrivateFiles = AppDataBase.getInstant().privateFileDao().getPrivateFilesByFileNames(tmpListFileName)

        // Splits rows by whether the server already has them: reported rows (0) become delete
        // markers, unreported rows (1) are removed.
        val filesNeedUpdate = dbPrivateFiles.filter { it.needSync == 0 }
        val filesNeedDelete = dbPrivateFiles.filter { it.needSync == 1 }
        if (filesNeedUpdate.isNotEmpty()) {
            filesNeedUpdate.forEach {
                it.delete = 1
                it.needSync = 1
            }
            AppDataBase.getInstant().privateFileDao().updatePrivateFileList(filesNeedUpdate)
        }

        if (filesNeedDelete.isNotEmpty()) {
            AppDataBase.getInstant().privateFileDao().deletePrivateFileList(filesNeedDelete)
        }
        privateFileListCache?.removeAll(privateFiles)
        privateFiles.forEach { MediaManager.getInstance().deleteFile(it.filePathName) }
    }

    /**
     * 同步新增和删除的私密文件
     */
    suspend fun syncPrivateFile() {

        // Only rows of the current user that are flagged needSync are sent; with none, no request
        // is made.
        val needSyncPrivateFiles =
            AppDataBase.getInstant().privateFileDao().getAllNeedSyncPrivateFile(FileApiManager.getInstance().userId)
        if (needSyncPrivateFiles.isEmpty()) {
            return
        }

        // delete 1 rows are sent as paths to remove; delete 0 rows are sent whole as additions.
        val delFiles = needSyncPrivateFiles.filter { it.delete == 1 }
        val addFiles = needSyncPrivateFiles.filter {  it.delete == 0 }

        val requestBody = PrivateFolderRequestBody()
        requestBody.userId = FileApiManager.getInstance().userId
        requestBody.delFileList = delFiles.map { it.filePathName }
        requestBody.addFileList = addFiles
        val baseResponse = PrivateFolderHttpService.getInstant().syncPrivateFiles(requestBody)
        if (baseResponse.isSuccess) {

            // Added rows are marked as reported only after the server accepts the request.
            addFiles.forEach {
                it.needSync = 0
            }

            // 数据库及缓存更新
            addFiles.forEach { fileNew ->
                privateFileListCache?.forEach { fileOld ->
                    if (fileNew.oriFilePathName == fileOld.oriFilePathName) {
                        // Cache entries are matched by original path, not by object, so a loaded
                        // copy also loses its flag.
                        fileOld.needSync = fileNew.needSync
                    }
                }
            }

            // Delete markers are removed from the database only here, after the server confirmed
            // the deletion.
            AppDataBase.getInstant().privateFileDao().updatePrivateFileList(addFiles)

            delFiles.forEach { fileNew ->
                privateFileListCache?.remove(fileNew)
            }
            AppDataBase.getInstant().privateFileDao().deletePrivateFileList(delFiles)

        } else {
            // On failure no row changes, so the same rows are sent again on the next sync.
            GLog.d("syncPrivateFile error = ${baseResponse.result}")
        }
    }

    suspend fun getCacheList(): List<PrivateFile> {
        if (privateFileListCache == null) {
            // Loaded only once; later changes reach the list through the add, move, delete and
            // sync methods, not by reloading.
            privateFileListCache = getPrivateFiles() as ArrayList<PrivateFile>
        }

        return privateFileListCache!!
    }

    /**
     * 获取私密文件列表
     */
    suspend fun getPrivateFiles(): List<PrivateFile> {

        // 重置私密库修改标记
        privateFolderChanged = false

        // 拿本地的，本地也没有的话，则去服务器拿
        var localList =
            AppDataBase.getInstant().privateFileDao().getAllPrivateFile(FileApiManager.getInstance().userId)
        // A non-empty local table is trusted as complete, and the server is not asked.
        if (localList.isNotEmpty()) {
            return localList
        }

        val response = PrivateFolderHttpService.getInstant().getPrivateFiles(FileApiManager.getInstance().userId)
        if (response.isSuccess) {
            localList = response.data ?: ArrayList()

            // 过滤掉本地不存在的文件
            localList = localList.filter { File(it.filePathName).exists() }
            // 组合数据
            prepareFileList(localList)
            // Inserted rows keep whatever needSync value the server sent.
            AppDataBase.getInstant().privateFileDao().insertPrivateFiles(localList)
        } else {
            GLog.d("error = ${response.msg ?: ""}")
        }

        // Returns an empty list when the server call fails or no listed file exists locally.
        return localList
    }

    /**
     * 批量移入私库，实际就是重命名文件并写入数据库
     *
     * @param selectFileList
     */
    suspend fun addPrivateFiles(selectFileList: List<MediaModel?>) {

        // Set before any rename, so the flag is true even if every file fails to move.
        privateFolderChanged = true

        val newMediaList = ArrayList<MediaModel>()
        val privateFileList = ArrayList<PrivateFile>()

        selectFileList.forEach {
            it?.let {
                toPrivateFile(it)?.let { privateFile ->
                    val newPath = MediaManager.getInstance().renameMediaFile(it.mediaLocalPath!!, privateFile.filePathName, false)
                    if (null != newPath) {
                        privateFile.filePathName = newPath
                        privateFileList.add(privateFile)
                        newMediaList.add(it)
                    }
                }
            }
        }

        // Models leave the normal media list in one batch after all renames.
        MediaManager.getInstance().removeAllMediaModel(newMediaList)
        privateFileListCache?.addAll(privateFileList)
        AppDataBase.getInstant().privateFileDao().insertPrivateFiles(privateFileList)
    }

    /**
     * 获取选中的文件
     *
     * @param type 0:全部，1视频，2图片
     */
    fun getSelectedFile(type: Int): List<PrivateFile> {

        // 0 means all checked files, 1 checked videos and 2 checked pictures; any other value acts
        // like 0.
        val currentList = when (type) {
            0 -> {
                privateFileListCache?.filter { it.isChecked }
            }
            1 -> {
                privateFileListCache?.filter { it.mediaType == "video" }?.filter { it.isChecked }
            }
            2 -> {
                privateFileListCache?.filter { it.mediaType == "picture" }?.filter { it.isChecked }
            }
            else -> {
                privateFileListCache?.filter { it.isChecked }
            }
        }

        // Returns an empty list while the cache is not loaded.
        return currentList ?: emptyList()
    }

    /**
     * 获取所有选中文件
     */
    fun getAllSeletedFiles(): List<PrivateFile> {
        // Same result as getSelectedFile(0).
        return privateFileListCache?.filter { it.isChecked } ?: emptyList()
    }

    /**
     * 判断是否都是音频文件
     */
    fun isAllAudioFile(list: List<MediaModel>): Boolean {
        // Stops at the first non-audio item; an empty list gives true.
        list.forEach {
            if (it.mediaType != "audio") {
                return false
            }
        }
        return true
    }

    /**
     * 获取私库的错误码
     */
    val errorCode: Int
        get() = PrivateFolderManager.errorCode

    companion object {
        /**
         * Shared by all callers and written only by findPrivateFolderPwd on failure.
         */
        private var errorCode = 0

        const val ERROR_CODE_OPERATE_TOO_FREQUENT = -6

        /**
         * Instance 单例
         */
        private val instanceHolder = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { PrivateFolderManager() }
        /**
         * JvmName makes Java callers see the getter as instant().
         */
        @get:JvmName("instant") val instant get() = instanceHolder.value
        fun getInstant() = instant

        /**
         * 保存本地密码
         *
         * @param pwd
         */
        private fun saveFolderPassword(pwd: String?) {
            // 缓存密码到本地
            MmkvHelper.getInstance().put("key_private_folder_pwd", pwd)
        }

        /**
         * 将mediaModel转化为privateFile
         *
         * @param mediaModel 待添加的
         * @return 转化后的私密文件，原始文件不存在时返回null
         */
        private fun toPrivateFile(mediaModel: MediaModel): PrivateFile? {

            // A null path returns null here; a path to a missing file returns null just below.
            @Suppress("LocalVariableName") val oriPath = mediaModel.mediaLocalPath ?: return null
            val oriFile = File(oriPath)
            // 原始文件不合法
            if (null == oriPath || !oriFile.exists()) {
                return null
            }

            val privateFile = PrivateFile()
            // Splits on the last dot: "/sdcard/DCIM/a.jpg" gives filePathName "/sdcard/DCIM/a" and
            // suffix ".jpg"; with no dot the full path is kept and the suffix is "".
            val indexSuffix = oriPath.lastIndexOf('.')

            privateFile.createTime = System.currentTimeMillis()
            privateFile.oriFilePathName = oriPath
            // 无后缀的话，则直接是oriPath；
            privateFile.filePathName = if (indexSuffix < 0) oriPath else oriPath.substring(0, indexSuffix)
            privateFile.suffix = if (indexSuffix < 0) "" else oriPath.substring(indexSuffix, oriPath.length)
            privateFile.uid = FileApiManager.getInstance().userId
            privateFile.mediaName = mediaModel.mediaName ?: ""
            privateFile.mediaCreateTime = mediaModel.mediaCreateTime ?: 0L
            privateFile.mediaCreateTime = TimeFormatUtils.correctTime(privateFile.mediaCreateTime)
            privateFile.mediaSize = mediaModel.mediaSize ?: 0L
            privateFile.mediaAlbum = mediaModel.mediaAlbum ?: ""
            privateFile.mediaType = mediaModel.mediaType ?: ""
            // Every new private file starts as not reported, so the next syncPrivateFile sends it
            // as an addition.
            privateFile.needSync = 1

            // Type-specific fields are copied only for the three known model classes; other models
            // keep the PrivateFile defaults.
            when (mediaModel) {
                is AudioModel -> {
                    privateFile.audioPlayTime = mediaModel.audioPlayTime
                }
                is VideoModel -> {
                    privateFile.videoPlayTime = mediaModel.videoPlayTime
                    privateFile.videoThumbPath = mediaModel.videoThumbPath ?: ""
                }
                is PictureModel -> {
                    privateFile.thumbPath = mediaModel.thumbPath ?: ""
                    privateFile.width = mediaModel.width ?: 0
                    privateFile.height = mediaModel.height ?: 0
                }
            }

            return privateFile
        }

        /**
         * 将私密文件重命名回原始路径
         *
         * @param file 移出的文件
         * @return 新路径，失败返回null
         */
        private fun moveToOriginalPath(file: PrivateFile): String? {

            @Suppress("LocalVariableName")
            val privatePath = file.filePathName
            @Suppress("LocalVariableName") val oriPath = file.oriFilePathName

            // 文件不存在
            val target = File(privatePath)
            val orignal = File(oriPath)
            // A missing private file returns null, so callers leave its row and cache entry
            // unchanged.
            if (!target.exists()) {
                return null
            }

            // 原始路径已存在文件时，加上时间戳避免重名
            val newFile = if (orignal.exists()) {
                // When the original path is taken, the file lands next to the private path as
                // "<private path>_<millis><suffix>", for example "/sdcard/DCIM/a_<millis>.jpg".
                File("$privatePath" + "_" + System.currentTimeMillis() + file.suffix)
            } else {
                orignal
            }

            val result = try {
                target.renameTo(newFile)
            } catch (e: SecurityException) {
                // 文件存储权限不够，则返回null
                GLog.e(e.message)
                false
            }
            // The absolute path of the file actually written is returned, which may differ from
            // oriFilePathName.
            return if (result) newFile.absolutePath else null
        }

        /**
         * 判断密码格式是否满足
         */
        @Suppress("MemberVisibilityCanBePrivate")
        fun checkPasswordFormat(password: String): Boolean {

            // 判断是否是数字
            if (!TextUtils.isDigitsOnly(password)) return false

            //判断是否是4位数
            return password.length == 4
        }


        /**
         * 校验是否为邮箱
         */
        @Suppress("MemberVisibilityCanBePrivate")
        fun checkEmailFormat(email: String?): Boolean {
            // Both create and find call this before any request, and debug mode does not skip it.
            return UrlUtils.isEmail(email)
        }

        /**
         * 组合数据库数据
         */
        private fun prepareFileList(privateFiles: List<PrivateFile>) {
            // Stamps each server row with the current user id before it is inserted, so
            // getAllPrivateFile and sync queries find it.
            privateFiles.forEach { privateFile ->
                privateFile.uid = FileApiManager.getInstance().userId
                MediaInfoExtractor.getMediaModelFromPrivateFile(privateFile)
            }
        }

        /**
         * 将PrivateFile转化成MediaModel
         */
        fun convertToMediaFile(item: PrivateFile): MediaModel? {

            // Stays null for a mediaType other than audio, picture or video.
            var previewMedia: MediaModel? = null
            when (item.mediaType) {
                "audio" -> {
                    val audioModel = AudioModel()
                    // Each model points at the private path; movePrivateFilesToNormal and
                    // movePrivateFileToNormal then replace it with the restored path.
                    audioModel.mediaLocalPath = item.filePathName
                    audioModel.mediaName = item.mediaName
                    audioModel.mediaCreateTime = item.mediaCreateTime
                    // Only the audio branch passes the time through TimeFormatUtils.correctTime,
                    // as toPrivateFile did when the row was created.
                    audioModel.mediaCreateTime = TimeFormatUtils.correctTime(audioModel.mediaCreateTime ?: 0L)
                    audioModel.mediaAlbum = item.mediaAlbum
                    audioModel.mediaSize = item.mediaSize

                    audioModel.audioPlayTime = item.audioPlayTime
                    previewMedia = audioModel
                }
                "picture" -> {
                    val pictureModel: PictureModel = PictureModel()
                    pictureModel.mediaLocalPath = item.filePathName
                    pictureModel.mediaName = item.mediaName
                    pictureModel.mediaCreateTime = item.mediaCreateTime
                    pictureModel.mediaCreateTime = item.mediaCreateTime

                    pictureModel.mediaAlbum = item.mediaAlbum
                    pictureModel.mediaSize = item.mediaSize
                    // Picture thumbnail and size come from the stored row and are not read from
                    // the file again.
                    pictureModel.thumbPath = item.thumbPath

                    pictureModel.width = item.width
                    pictureModel.height = item.height
                    previewMedia = pictureModel
                }
                "video" -> {
                    val videoModel = VideoModel()
                    videoModel.mediaLocalPath = item.filePathName
                    videoModel.mediaName = item.mediaName
                    videoModel.mediaCreateTime = item.mediaCreateTime
                    videoModel.mediaCreateTime = item.mediaCreateTime

                    videoModel.mediaAlbum = item.mediaAlbum
                    // The video branch copies play time but leaves thumbnail fields at the model's
                    // defaults.
                    videoModel.videoPlayTime = item.videoPlayTime
                    videoModel.mediaSize = item.mediaSize
                    previewMedia = videoModel
                }
            }
            return previewMedia
        }
    }
}
