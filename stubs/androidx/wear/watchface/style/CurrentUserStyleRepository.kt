// Stand-in for the Wear OS watch-face library's user-style repository
// (androidx.wear.watchface.style): the face has no user styles, so it holds nothing.
package androidx.wear.watchface.style

class CurrentUserStyleRepository
