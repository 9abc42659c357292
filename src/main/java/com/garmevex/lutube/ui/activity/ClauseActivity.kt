/*
 * Registration terms screen: a TextActivity given a title and a string resource.
 */
package com.garmevex.lutube.ui.activity

import com.garmevex.lutube.R

class ClauseActivity : TextActivity("注册协议", R.string.registration_terms)
