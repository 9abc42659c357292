// Replacement for okhttpfinal (not served by the registries): the download callback.
package cn.finalteam.okhttpfinal

open class FileDownloadCallback {
    open fun onStart() {}
    open fun onProgress(progress: Int, networkSpeed: Long) {}
    open fun onDone() {}
    open fun onFailure() {}
}
