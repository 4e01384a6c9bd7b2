/*
 * Gives each screen slot a back-stack name and a container. Full shares Left's name and frame.
 */
package com.aldatix.main.utils

import com.aldatix.R

enum class FragmentPosition(val backStackKey: String) {
    Left("left"),
    Right("right"),
    Full("left");

    val layoutId get() = if (this == Right) R.id.rightFrame else R.id.leftFrame
}
