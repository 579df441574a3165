package com.dalletor.app.ui

/** The Settings tab's pages; None is the list itself. */
enum class Sub { None, Protocol, Local, Theme, Language }
