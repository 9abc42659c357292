package com.garmevex.lutube.constant

/**
 * Backend addresses. The base URL is a setting: the system property "lutube.api", else the
 * backend on this machine.
 */
object ApiConfig {
    var BASE_URL: String = System.getProperty("lutube.api") ?: "http://127.0.0.1:8080"

    val requestLogin get() = "$BASE_URL/api/login"
    val requestUser get() = "$BASE_URL/api/user"
    val requestUserDetail get() = "$BASE_URL/api/user/detail"
    val requestDeleteAccount get() = "$BASE_URL/api/user/delete"
    val requestVipList get() = "$BASE_URL/api/vip/list"
    val requestOrder get() = "$BASE_URL/api/order"
    val requestVideoListByToken get() = "$BASE_URL/api/video/list"
    val requestDeleteVideo get() = "$BASE_URL/api/video/status"
    val requestDeleteComplete get() = "$BASE_URL/api/video/delete"
    val requestRename get() = "$BASE_URL/api/video/rename"
    val requestUploadVideo get() = "$BASE_URL/api/video/upload"
}
