// Stand-in for the geolocator Flutter plugin's GeolocatorPlugin. The real plugin needs Flutter's
// engine and Android location services, which don't run here, so this replaces it with a plugin
// that attaches and detaches and does nothing else.
package com.baseflow.geolocator

import io.flutter.embedding.engine.plugins.FlutterPlugin

/** The geolocator plugin: registers no channels and reads no location. */
class GeolocatorPlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
}
