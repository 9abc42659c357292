/*
 * Privacy policy screen: a TextActivity given a title and a string resource.
 */
package com.garmevex.lutube.ui.activity

import com.garmevex.lutube.R

class PrivateActivity : TextActivity("隐私协议", R.string.privacy_policy)
