package com.cyvenix.junit5.contingent

/**
 * Block the execution of the test if a gate annotated tests fail.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Contingent(vararg val values: String)
