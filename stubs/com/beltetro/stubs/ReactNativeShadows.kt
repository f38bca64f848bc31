// Stand-ins for React Native's native part (Hermes, SoLoader's libraries, JNI-backed maps), which is
// built for Android devices only and can't load under Robolectric.
package com.beltetro.stubs

import android.content.Context
import com.facebook.jni.HybridData
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.defaults.DefaultComponentsRegistry
import com.facebook.react.devsupport.InspectorFlags
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.runtime.hermes.HermesInstance
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.NativeLoaderToSoLoaderDelegate
import com.facebook.soloader.SoLoader
import com.facebook.soloader.nativeloader.NativeLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** SoLoader with no native library to load. */
@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    /**
     * React Native's feature flags are read from its native library once loaded; without it they
     * come from React Native's own Java accessor.
     */
    @JvmStatic @Implementation
    fun init(context: Context, mapping: ExternalSoMapping) {
      // As the real init does, NativeLoader (fbjni's loader) hands on to SoLoader.
      NativeLoader.initIfUninitialized(NativeLoaderToSoLoaderDelegate())
      ReactNativeFeatureFlagsForTests.setUp()
    }

    /**
     * Reports every library as loaded without loading any, whereas SoLoader loads the named native
     * library and throws when it can't.
     */
    @JvmStatic @Implementation
    fun loadLibrary(name: String): Boolean = true
  }
}

/** The Hermes engine's JNI half: an empty native handle. */
@Implements(HermesInstance::class)
class ShadowHermesInstance {
  companion object {
    /**
     * The real call creates the native Hermes runtime behind this handle, but here the handle
     * holds nothing.
     */
    @JvmStatic @Implementation
    fun initHybrid(allocInOldGenBeforeTTI: Boolean): HybridData = HybridData()
  }
}

/** The JNI half of fbjni's native handles: the empty handles of these stand-ins own nothing to free. */
@Implements(HybridData.Destructor::class)
class ShadowHybridDataDestructor {
  companion object {
    @JvmStatic @Implementation
    fun deleteNative(pointer: Long) {}
  }
}

/** The inspector's flags, read from React Native's native library: no debugger (Fusebox) here. */
@Implements(InspectorFlags::class)
class ShadowInspectorFlags {
  companion object {
    @JvmStatic @Implementation
    fun getFuseboxEnabled(): Boolean = false
  }
}

/** Fabric's component factory: its JNI half is an empty native handle. */
@Implements(ComponentFactory::class)
class ShadowComponentFactory {
  companion object {
    @JvmStatic @Implementation
    fun initHybrid(): HybridData = HybridData()
  }
}

/** The native registry of Fabric's core components: nothing to register without Fabric. */
@Implements(DefaultComponentsRegistry::class)
class ShadowDefaultComponentsRegistry {
  companion object {
    @JvmStatic @Implementation
    fun register(componentFactory: ComponentFactory) {}
  }
}

/** Arguments' JNI-backed arrays and maps, on every thread: React Native's Java forms instead. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    /**
     * Unlike the real factory's WritableNativeArray, a JavaOnlyArray needs no native library.
     */
    @JvmStatic @Implementation
    fun createArray(): WritableArray = JavaOnlyArray()

    @JvmStatic @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()
  }
}
