package com.elrilix.whitelabel.util

import rx.Observable
import rx.subjects.BehaviorSubject

/**
 * A value that can be observed: asObservable() emits the current value on subscribe, then every
 * value set after it.
 */
class Variable<T>(initialValue: T) {

    private val subject = BehaviorSubject.create<T>(initialValue)
    private val serializedSubject = subject.toSerialized()

    var value: T
        get() = subject.value
        set(value) = serializedSubject.onNext(value)

    fun asObservable(): Observable<T> = subject.asObservable()
}
