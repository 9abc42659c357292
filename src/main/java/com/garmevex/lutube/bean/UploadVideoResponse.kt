/*
 * Reply to a video upload; UploadService toasts its result text.
 */
package com.garmevex.lutube.bean

class UploadVideoResponse(val result: String)
