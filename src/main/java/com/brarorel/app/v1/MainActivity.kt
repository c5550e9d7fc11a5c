package com.brarorel.app.v1

import android.app.Activity

/** The launcher activity; the service's notification opens it. */
class MainActivity : Activity()
