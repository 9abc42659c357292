/*
 * Server reply whose data field holds a string, possibly null.
 */
package com.garmevex.lutube.bean

class OrderResponse(val data: String?)
