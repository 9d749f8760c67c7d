/*
 * Blocks a test when a gate it names has already failed in the same test class. JUnit calls
 * beforeEach and afterEach around each test, and both fetch one GatedTestContext per class from
 * the root store, so the failed set lasts across that class's methods. afterEach records a failing
 * test's Tag values, and beforeEach checks the next test's Contingent gates against them, so a
 * gate only blocks tests that run after it.
 */
package com.cyvenix.junit5.contingent.internal

import com.cyvenix.junit5.contingent.Contingent
import java.lang.reflect.Method
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.extension.AfterEachCallback
import org.junit.jupiter.api.extension.BeforeEachCallback
import org.junit.jupiter.api.extension.ExtensionContext
import org.junit.jupiter.api.extension.ExtensionContext.Namespace
import org.junit.jupiter.api.extension.ExtensionContext.Store
import org.junit.jupiter.api.fail
import org.opentest4j.IncompleteExecutionException

internal class ContingentCallback : BeforeEachCallback, AfterEachCallback {

  override fun beforeEach(context: ExtensionContext) {
    val testContext = getTestContext(context)
    testContext.beforeTestMethod(context.requiredTestMethod)
  }

  override fun afterEach(context: ExtensionContext) {
    val testContext = getTestContext(context)
    // executionException is empty when the test passed, and orElse(null) turns that into the null
    // that means success.
    testContext.afterTestMethod(context.requiredTestMethod, context.executionException.orElse(null))
  }

  companion object {
    private val NAMESPACE: Namespace =
      Namespace.create(ContingentCallback::class.java)

    private fun getStore(context: ExtensionContext): Store =
      context.root.getStore(NAMESPACE)

    // One gate state per test class, kept in the root store
    private fun getTestContext(context: ExtensionContext): GatedTestContext =
      getStore(context).getOrComputeIfAbsent(
        context.requiredTestClass,
        { GatedTestContext() },
        GatedTestContext::class.java,
      )
  }

  private class GatedTestContext {
    private val failed = mutableSetOf<String>()

    fun beforeTestMethod(testMethod: Method) {
      // Methods without Contingent skip the check; naming a gate that has not failed never blocks.
      testMethod.getAnnotation(Contingent::class.java)?.values?.let { gates ->
        val contingentFailed = gates.intersect(failed)
        if (contingentFailed.isNotEmpty()) {
          fail("Test blocked by failed gate(s): $contingentFailed")
        }
      }
    }

    fun afterTestMethod(
      testMethod: Method,
      testException: Throwable?,
    ) {
      // Aborted tests, whose exceptions extend IncompleteExecutionException, do not mark their
      // gates failed.
      if (testException != null && testException !is IncompleteExecutionException) {
        // Repeated Tag annotations are all returned, so a failing test tagged "a" and "b" fails
        // both gates.
        val tags = testMethod.getAnnotationsByType(Tag::class.java)
        failed += tags.map(Tag::value)
      }
    }
  }
}
