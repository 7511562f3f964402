/*
 * Holds one integer, all, read from a clouds object.
 */
package app.prilalor.ui.model

data class Clouds(val all: Int)
