package com.soldalia.simpleexplorer.ops

/** How to resolve a collision at the destination. */
enum class Conflict { REPLACE, SKIP, KEEP_BOTH }
