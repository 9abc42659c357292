/*
 * Video list reply: groups of entries with an id, a title and an optional link.
 */
package com.garmevex.lutube.bean

class VideoListResponse(val data: List<DataBean>?) {
    class DataBean(val list: List<ListBean>) {
        class ListBean(val id: Int, val title: String, val long_link: String?)
    }
}
