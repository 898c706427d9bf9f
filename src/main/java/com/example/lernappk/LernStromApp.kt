/*
 * Sets up app-wide services for the process. onCreate installs Firebase App Check with the Play
 * Integrity provider, and Coil obtains its shared image loader from newImageLoader, which this
 * Application supplies.
 */
package com.example.lernappk

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory

class LernStromApp : Application(), ImageLoaderFactory {

    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs once per process, before any activity is created.
        FirebaseAppCheck.getInstance().installAppCheckProviderFactory(
            PlayIntegrityAppCheckProviderFactory.getInstance()
        )
    }

    /**
     * Custom Coil-Loader: Crossfade lässt geladene Bilder weich einblenden.
     */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .crossfade(true)
            .crossfade(280)
            .build()
}
