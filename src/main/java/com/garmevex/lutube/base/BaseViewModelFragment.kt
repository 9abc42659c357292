/*
 * Inflates the subclass layout without attaching it to the container. Once the view exists, it
 * obtains a ViewModel scoped to this fragment and then runs the subclass hooks.
 */
package com.garmevex.lutube.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Fragments give their layout and ViewModel class; initData, initView and start run in that
 * order once the view exists.
 */
abstract class BaseViewModelFragment<VM : ViewModel> : Fragment() {
    val TAG: String = javaClass.simpleName
    protected lateinit var viewModel: VM

    abstract fun layoutId(): Int
    abstract fun providerVMClass(): Class<VM>
    abstract fun initData()
    abstract fun initView()
    abstract fun start()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(layoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The ViewModel is set here, before the hooks, so they can read it; reading viewModel
        // earlier, such as in onCreateView, throws because it is lateinit.
        viewModel = ViewModelProvider(this).get(providerVMClass())
        initData()
        initView()
        start()
    }
}
