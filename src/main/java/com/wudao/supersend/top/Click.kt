/*
 * Lambda shortcuts for setting a click listener, one as an extension function and one as a plain
 * function.
 */
package com.wudao.supersend.top

import android.view.View

/**
 * Given its own JVM name because both functions would otherwise compile to the same click(View,
 * Function1) signature.
 */
@JvmName("clickView")
fun View.click(block: (View) -> Unit) = setOnClickListener(block)

fun click(view: View, block: (View) -> Unit) = view.setOnClickListener(block)
