/*
 * An empty ViewModel with no state or behaviour of its own.
 */
package com.garmevex.lutube.mvvm.view_model

import androidx.lifecycle.ViewModel

class TestViewModel : ViewModel()
