package com.velvenix.liveev.car

/** Template kinds as the car library exposes them. */
enum class CarTemplateKind {
  /**
   * This is the only kind that CarTemplateQuota always accepts and that restarts its step count.
   */
  NAVIGATION,        // NavigationTemplate (navigation model)
  MAP_WITH_LIST,     // MapWithContentTemplate > ListTemplate
  MAP_WITH_PANE,     // MapWithContentTemplate > PaneTemplate
  MAP_WITH_MESSAGE,  // MapWithContentTemplate > MessageTemplate
  LIST,              // standalone ListTemplate
  PANE,              // standalone PaneTemplate
  MESSAGE,           // standalone MessageTemplate
  SEARCH,            // SearchTemplate
}
