package com.cyvenix.junit5.contingent

import com.cyvenix.junit5.contingent.internal.ContingentCallback
import com.cyvenix.junit5.contingent.internal.ContingentSortOrder
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.extension.ExtendWith

/**
 * A JUnit extension that enables test gating using [Contingent].
 *
 * To use, a test class must be annotated with [ContingentExtension] and all gates must be annotated with [Tag].
 * Then, tests can be blocked by the result of gate tests by annotating them with [Contingent].
 */
@TestMethodOrder(ContingentSortOrder::class)
@ExtendWith(ContingentCallback::class)
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ContingentExtension
