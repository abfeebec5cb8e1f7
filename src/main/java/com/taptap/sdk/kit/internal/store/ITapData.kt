/*
 * Marks stored data as java-serializable and comparable with T.
 */
package com.taptap.sdk.kit.internal.store

import java.io.Serializable

interface ITapData<T> : Serializable, Comparable<T>
