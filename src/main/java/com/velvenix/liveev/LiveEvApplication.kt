package com.velvenix.liveev

import android.app.Application

/** The app's Application class, named in the manifest. */
class LiveEvApplication : Application()
