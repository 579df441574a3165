package com.dalletor.app.core

import java.io.IOException

/** An error answer from the API: the HTTP [code] and the server's [reason] code, if any. */
class ApiError(val code: Int, message: String, val reason: String = "") : IOException(message)
