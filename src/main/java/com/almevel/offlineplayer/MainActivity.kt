/*
 * Hosts the React Native root component in an activity whose delegate enables Fabric rendering
 * when DefaultNewArchitectureEntryPoint's fabricEnabled flag is set.
 */
package com.almevel.offlineplayer

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
    /** The name JavaScript registers the root component under. */
    override fun getMainComponentName(): String = "OfflinePlayer"

    override fun createReactActivityDelegate(): ReactActivityDelegate =
        DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)
}
