/*
 * Runs small fixture classes through the JUnit Platform test kit and compares, for each finished
 * test, its display name with its failure message, where null means it passed. Tests tagged with a
 * name act as gates, and tests marked Contingent name the gates they depend on; these should be
 * blocked once one of those gates fails.
 */
package com.cyvenix.junit5.contingent

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.fail
import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.engine.discovery.DiscoverySelectors.selectClass
import org.junit.platform.testkit.engine.EngineTestKit

class ContingentExtensionTest {

  @Test
  fun `a failed gate blocks the tests contingent on it`() {
    assertEquals(
      mapOf("login()" to "down", "search()" to null, "blocked()" to blocked("login"), "open()" to null),
      run(Gated::class.java),
    )
  }

  @Test
  fun `gates run before the tests contingent on them, through chains and circles`() {
    // c fails first and so blocks b, which in turn blocks a; d and e depend on each other, yet
    // both still run and pass.
    assertEquals(
      mapOf("c()" to "down", "b()" to blocked("a"), "a()" to blocked("b"), "d()" to null, "e()" to null),
      run(Chain::class.java),
    )
  }

  @Test
  fun `only real failures close gates, each of their tags, in their own class`() {
    // Subtracting the keys of a Gated-only run leaves just the Rules results: an aborted gate
    // blocks nothing, and onOtherClass is not blocked by the failed login gate in Gated.
    assertEquals(
      mapOf(
        "twoTags()" to "down",
        "aborted()" to "Assumption failed: assumption is not true",
        "onFirst()" to blocked("first"),
        "onSecond()" to blocked("second"),
        "onAborted()" to null,
        "onOtherClass()" to null,
      ),
      run(Gated::class.java, Rules::class.java) - run(Gated::class.java).keys,
    )
  }

  private fun blocked(gate: String) = "Test blocked by failed gate(s): [$gate]"

  /**
   * All classes passed in one call are selected together for a single engine run.
   */
  private fun run(vararg classes: Class<*>): Map<String, String?> =
    EngineTestKit.engine("junit-jupiter")
      .selectors(*classes.map { selectClass(it) }.toTypedArray())
      .execute()
      .testEvents()
      .finished()
      .list()
      .associate { event ->
        val result = event.getRequiredPayload(TestExecutionResult::class.java)
        event.testDescriptor.displayName to result.throwable.orElse(null)?.message
      }

  @ContingentExtension
  class Gated {
    @Test @Tag("login") fun login(): Unit = fail("down")
    @Test @Tag("search") fun search() {}
    /**
     * If the body ran, its message would be "body ran" instead of the blocked one.
     */
    @Test @Contingent("login") fun blocked(): Unit = fail("body ran")
    @Test @Contingent("search") fun open() {}
  }

  // Left to JUnit, a would run first and c last
  @ContingentExtension
  class Chain {
    @Test @Contingent("b") fun a(): Unit = fail("body ran")
    @Test @Tag("b") @Contingent("a") fun b() {}
    @Test @Tag("a") fun c(): Unit = fail("down")
    @Test @Tag("d") @Contingent("e") fun d() {}
    @Test @Tag("e") @Contingent("d") fun e() {}
  }

  @ContingentExtension
  class Rules {
    @Test @Tag("first") @Tag("second") fun twoTags(): Unit = fail("down")
    @Test @Tag("skipped") fun aborted() = assumeTrue(false)
    @Test @Contingent("first") fun onFirst() {}
    @Test @Contingent("second") fun onSecond() {}
    @Test @Contingent("skipped") fun onAborted() {}
    @Test @Contingent("login") fun onOtherClass() {}
  }
}
