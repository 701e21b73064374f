/*
 * Pairs a set of marker ids with the one presentation they share.
 */
package com.velvenix.liveev.navmap

internal data class NavMarkerPresentationGroup(val ids: Set<String>, val presentation: NavMarkerPresentation)
