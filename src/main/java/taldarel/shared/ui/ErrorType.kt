/*
 * Title and message pairs that ErrorDialog shows; the buttons are chosen per call.
 */
package taldarel.shared.ui

enum class ErrorType(val title: String, val message: String) {
    Loading("Unable to load", "Something went wrong while loading. Check your connection and try again."),
    VideoDuration("Video too long", "Videos can be at most 5 minutes long.")
}
