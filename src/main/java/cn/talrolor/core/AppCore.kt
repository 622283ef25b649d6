package cn.talrolor.core

import android.app.Application

/**
 * Application class that loads the native library on startup.
 */
class AppCore : Application() {

    override fun onCreate() {
        super.onCreate()
        
        // Load the native library
        try {
            // System.loadLibrary maps this name to libshield-native.so in the app's native library
            // directory.
            System.loadLibrary("shield-native")
        } catch (e1: UnsatisfiedLinkError) {
            android.util.Log.e("AppCore", "Failed to load native library", e1)
            // Retry loading once
            try {
                System.loadLibrary("shield-native")
            } catch (e2: UnsatisfiedLinkError) {
                android.util.Log.e("AppCore", "All native library loading methods failed", e2)
            }
        }
    }
}
