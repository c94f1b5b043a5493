/*
 * Four tones a notice can take; the failure notices below use Bad.
 */
package uk.co.selvenex.app.ui.components

enum class NoticeTone {
    Info,
    Good,
    Warn,
    Bad,
}
