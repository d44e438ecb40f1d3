// Stand-in for the RxPermissions library, which is not served: asks Android for permissions through
// a headless fragment and emits whether all were granted.
package com.tbruyelle.rxpermissions

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import rx.Observable
import rx.subjects.PublishSubject

/**
 * Emits true at once when every permission is already granted; otherwise it finds or adds the
 * tagged fragment, whose callback emits false on empty results and then completes.
 */
class RxPermissions(private val activity: Activity) {

    fun request(vararg permissions: String): Observable<Boolean> {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            return Observable.just(true)
        }
        val fragments = (activity as FragmentActivity).supportFragmentManager
        val fragment = fragments.findFragmentByTag(TAG) as RequestFragment?
                ?: RequestFragment().also { fragments.beginTransaction().add(it, TAG).commitNow() }
        val answer = PublishSubject.create<Boolean>()
        fragment.answer = answer
        fragment.requestPermissions(permissions, REQUEST_CODE)
        return answer
    }

    class RequestFragment : Fragment() {
        var answer: PublishSubject<Boolean>? = null

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            answer?.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            answer?.onCompleted()
        }
    }

    companion object {
        private const val TAG = "RxPermissions"
        private const val REQUEST_CODE = 42
    }
}
