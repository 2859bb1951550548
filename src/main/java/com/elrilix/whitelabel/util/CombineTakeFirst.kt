package com.elrilix.whitelabel.util

import rx.functions.Func2

/**
 * For combineLatest: passes on the first source's value; the second source only triggers.
 */
class CombineTakeFirst<T, R> : Func2<T, R, T> {
    override fun call(first: T, second: R): T = first
}
