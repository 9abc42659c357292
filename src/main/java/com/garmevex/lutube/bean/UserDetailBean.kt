/*
 * User detail reply; data, possibly null, holds id, name, avatar and membership fields.
 */
package com.garmevex.lutube.bean

class UserDetailBean(val data: DataBean?) {
    /** member_time is in seconds. */
    class DataBean(val id: Int, val name: String?, val avatar: String?, val member_type: Int?, val member_time: String?)
}
