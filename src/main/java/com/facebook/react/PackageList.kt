/*
 * Each instance builds its own mutable list with MainReactPackage first, which MainApplicationTest
 * expects at index 0 of the host's packages.
 */
package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

/**
 * What React Native's autolinking generates: the packages of the linked libraries. No library is
 * linked, so it holds React Native's core package alone, in a list the app appends its own to.
 */
class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage> = arrayListOf(MainReactPackage())
}
