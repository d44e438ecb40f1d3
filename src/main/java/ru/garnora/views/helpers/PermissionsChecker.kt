/*
 * Requests runtime permissions through RxPermissions and runs a callback once they are granted;
 * otherwise it shows an indefinite Snackbar whose action opens the app's system settings page. The
 * permissionIsRequested flag keeps a second request from starting while one is in flight or its
 * Snackbar is still showing. It is cleared after a grant or when that Snackbar is dismissed.
 */
package ru.garnora.views.helpers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.support.design.widget.Snackbar
import android.view.View
import android.view.ViewGroup
import com.tbruyelle.rxpermissions.RxPermissions
import rx.functions.Action1

class PermissionsChecker{


    var permissionIsRequested = false

    /**
     * RxPermissions emits true only when every listed permission is granted, so a single denial
     * takes the Snackbar branch.
     */
    fun checkPermissions(activity: Activity, rootView: ViewGroup, deniedTextResourceId : Int, settingsTextResourceId: Int, grantedAction: () -> Unit, vararg permissions: String){
        if(permissionIsRequested == false){
            permissionIsRequested = true
            val rxPermissions = RxPermissions(activity)
            rxPermissions
                    .request(*permissions)
                    .subscribe(object : Action1<Boolean> {
                        override fun call(granted: Boolean) {
                            if (granted) {
                                grantedAction()
                                // Cleared only after grantedAction returns, so an exception thrown
                                // there leaves all later calls ignored.
                                permissionIsRequested = false
                            } else {
                                val snackbar = Snackbar.make(rootView, deniedTextResourceId, Snackbar.LENGTH_INDEFINITE);
                                snackbar.setAction(settingsTextResourceId, object: View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        // A package: URI with this app's package name opens its
                                        // own details screen in system settings, started as a new
                                        // task.
                                        val appSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName))
                                        appSettings.addCategory(Intent.CATEGORY_DEFAULT);
                                        appSettings.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                        activity.startActivity(appSettings)
                                    }
                                })

                                snackbar.setCallback(object : Snackbar.Callback() {
                                    override fun onDismissed(snackbar: Snackbar?, event: Int) {
                                        super.onDismissed(snackbar, event)
                                        permissionIsRequested = false
                                    }
                                });
                                snackbar.show()
                            }
                        }
                    })
        }

    }
}
