package com.dalletor.app.ui

/**
 * Being private at top level, this enum is visible only inside this file.
 */
private enum class Sub { None, Protocol, Local, Theme, Language }
