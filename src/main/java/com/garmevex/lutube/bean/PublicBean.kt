/*
 * An image resource id with optional text, which defaults to null.
 */
package com.garmevex.lutube.bean

data class PublicBean(val img: Int, val content: String? = null)
