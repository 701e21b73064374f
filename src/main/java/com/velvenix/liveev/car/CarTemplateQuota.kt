package com.velvenix.liveev.car

/**
 * Template-quota ledger for one pushed screen chain.
 *
 * The step count covers everything pushed since the last
 * NavigationTemplate (or the whole stack if there is none). A
 * NavigationTemplate is always accepted and restarts the count; any
 * other template is refused past [MAX_STEPS], and at the last step only
 * the kinds in [allowedLast] are accepted.
 */
class CarTemplateQuota {
  private val stack = ArrayList<CarTemplateKind>()

  val depth: Int get() = stack.size
  val top: CarTemplateKind? get() = stack.lastOrNull()
  val steps: Int get() {
    // Example: for [LIST, NAVIGATION, LIST, PANE], nav is 1 and steps is 3, counting the
    // navigation template itself.
    val nav = stack.lastIndexOf(CarTemplateKind.NAVIGATION)
    return if (nav < 0) stack.size else stack.size - nav
  }

  fun push(kind: CarTemplateKind): Boolean {
    // Bypasses both limits and becomes step one of a new chain.
    if (kind == CarTemplateKind.NAVIGATION) { stack.add(kind); return true }
    val next = steps + 1
    if (next > MAX_STEPS) return false
    // Example: with 4 steps already taken, a LIST is refused but a PANE is accepted.
    if (next == MAX_STEPS && kind !in allowedLast) return false
    stack.add(kind)
    return true
  }

  fun pop(): Boolean {
    // The root is never removed; with one or no entries this returns false.
    if (stack.size <= 1) return false
    stack.removeAt(stack.size - 1)
    return true
  }

  fun popToRoot() { while (stack.size > 1) stack.removeAt(stack.size - 1) }

  /** An in-place refresh may only replace an equal-KIND top. */
  fun refresh(kind: CarTemplateKind): Boolean = top == kind

  companion object {
    const val MAX_STEPS = 5
    /** Kinds allowed as the fifth (last possible) seat. */
    val allowedLast = setOf(
      CarTemplateKind.NAVIGATION,
      CarTemplateKind.PANE,
      CarTemplateKind.MESSAGE,
      CarTemplateKind.MAP_WITH_PANE,
      CarTemplateKind.MAP_WITH_MESSAGE,
    )

    /** Whether every push in [path] is accepted, starting from an empty
     * ledger. */
    fun walk(path: List<CarTemplateKind>): Boolean {
      val quota = CarTemplateQuota()
      for (kind in path) if (!quota.push(kind)) return false
      return true
    }
  }
}
