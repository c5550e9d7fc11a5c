/*
 * Shows text as a short toast from the given context.
 */
package com.brarorel.app.v1

import android.content.Context
import android.widget.Toast

fun toast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}
