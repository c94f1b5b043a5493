/*
 * Lists the sign-in states: still checking, signed out, or signed in.
 */
package uk.co.selvenex.app.ui

enum class Session { Checking, SignedOut, In }
