package com.dorderio.app.network

/** The HTTP method of a request; without one, a request with a body is a POST, else a GET. */
enum class MethodType { GET, POST, PUT, PATCH, DELETE }
