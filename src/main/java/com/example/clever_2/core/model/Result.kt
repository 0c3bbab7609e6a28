/*
 * Wraps an outcome as either a value or a Throwable, so a failure is returned rather than thrown;
 * callers test it, read it, or chain map, onSuccess and onError.
 */
package com.example.clever_2.core.model

sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val exception: Throwable) : Result<Nothing>()

    val isSuccess: Boolean get() = this is Success
    val isError: Boolean get() = this is Error
    fun getDataOrNull(): T? = when (this) { is Success -> data else -> null }
    fun getExceptionOrNull(): Throwable? = when (this) { is Error -> exception else -> null }
    /**
     * transform runs only for Success; an Error passes through with the same exception.
     */
    inline fun <R> map(transform: (T) -> R): Result<R> = when (this) { is Success -> Success(transform(data)); is Error -> Error(exception) }
    inline fun onSuccess(action: (T) -> Unit): Result<T> { if (this is Success) action(data); return this }
    inline fun onError(action: (Throwable) -> Unit): Result<T> { if (this is Error) action(exception); return this }
    fun getOrThrow(): T = when (this) { is Success -> data; is Error -> throw exception }
}
