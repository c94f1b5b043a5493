package uk.co.selvenex.app.model

/** The stages of a visit. */
enum class Stage { Work, Record, Finish, Pay }
