/*
 * List reply of priced items; check is the only writable field.
 */
package com.garmevex.lutube.bean

class VipListResponse(val data: MutableList<DataBean>?) {
    class DataBean(val id: Int, val name: String, val money: String, var check: Boolean)
}
