/*
 * Customer service screen: a TextActivity given a title and a string resource.
 */
package com.garmevex.lutube.ui.activity

import com.garmevex.lutube.R

class CustomerServiceActivity : TextActivity("客服", R.string.customer_service)
