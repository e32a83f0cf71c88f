/*
 * Holds one ad menu entry; one constructor sets an int icon and the other an image URL, leaving
 * the unset one at 0 or empty.
 */
package com.dorridor.uzbekchineese.translator_model

class AdMenu {

    var appIcon: Int = 0
    var title = ""
    /**
     * Only the constructors can set this; other code can read it but not change it.
     */
    var appLink = ""
        private set
    var imageURL = ""
        private set

    constructor(appIcon: Int, title: String, appLink: String) {
        this.appIcon = appIcon
        this.title = title
        this.appLink = appLink
    }

    constructor(title: String, appLink: String, imageURL: String) {
        this.title = title
        this.appLink = appLink
        this.imageURL = imageURL
    }
}
