/*
 * Marks a Facebook sign-in as completed by calling onSignedIn with the tag "fb".
 */
package com.dorderio.app

fun SignIn.completeFacebookSignIn(newUser: Boolean) = onSignedIn("fb", newUser)
