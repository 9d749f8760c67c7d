package com.cyvenix.junit5.contingent.internal

import com.cyvenix.junit5.contingent.Contingent
import org.junit.jupiter.api.MethodDescriptor
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.MethodOrdererContext
import org.junit.jupiter.api.Tag

internal class ContingentSortOrder : MethodOrderer {

  override fun orderMethods(context: MethodOrdererContext) {
    val methods = context.methodDescriptors.toList()
    val visited = mutableSetOf<MethodDescriptor>()
    val sorted = mutableListOf<MethodDescriptor>()

    // Depth first: every gate a test is contingent on goes before it. A test is marked before its
    // gates are visited, so a circle of contingencies ends; untouched tests keep JUnit's order.
    fun visit(method: MethodDescriptor) {
      if (!visited.add(method)) return
      // No annotation means no gates.
      val gates = method.method.getAnnotation(Contingent::class.java)?.values.orEmpty()
      // Another test is a gate if any of its tags, repeated ones included, names one of these
      // gates.
      methods
        .filter { other -> other.method.getAnnotationsByType(Tag::class.java).any { it.value in gates } }
        .forEach(::visit)
      sorted += method
    }

    methods.forEach(::visit)
    // Every method was visited, so indexOf never returns -1.
    context.methodDescriptors.sortBy(sorted::indexOf)
  }
}
