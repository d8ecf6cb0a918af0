package com.soldalia.simpleexplorer.ops

import kotlinx.coroutines.CoroutineScope

/** Coroutine body of an operation: hands [p] to [block]. */
internal fun runBlock(
    block: suspend (OpProgress) -> Unit,
    p: OpProgress,
): suspend CoroutineScope.() -> Unit = { block(p) }
