/*
 * Parameterless variant: subclasses implement executeUseCase, which the final execute calls with
 * Unit, so invoke() still runs on the base dispatcher.
 */
package io.oblatec.internal.usecase

import io.oblatec.internal.result.Result
import kotlinx.coroutines.CoroutineDispatcher

internal abstract class ResultUseCase<V, E : Throwable>(dispatcher: CoroutineDispatcher) :
    ResultParamUseCase<V, E, Unit>(dispatcher) {

    final override suspend fun execute(param: Unit): Result<V, E> = executeUseCase()

    abstract suspend fun executeUseCase(): Result<V, E>

    suspend operator fun invoke(): Result<V, E> = invoke(Unit)
}
