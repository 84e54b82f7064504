/*
 * Base for a suspending use case that takes a parameter: invoke runs execute on the dispatcher
 * given at construction and returns its Result.
 */
package io.oblatec.internal.usecase

import io.oblatec.internal.result.Result
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

internal abstract class ResultParamUseCase<V, E : Throwable, P>(private val dispatcher: CoroutineDispatcher) {

    abstract suspend fun execute(param: P): Result<V, E>

    suspend operator fun invoke(param: P): Result<V, E> = withContext(dispatcher) {
        execute(param)
    }
}
