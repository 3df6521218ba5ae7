package model

import font.InAppFont

/** Colours (as #RRGGBB) and font of in-app messages. */
class InAppTheme(
    val titleColor: String = "#000000",
    val descriptionColor: String = "#000000",
    val bgColor: String = "#FFFFFF",
    val actionLabelColor: String = "#000000",
    val actionBgColor: String = "#FFFFFF",
    val font: InAppFont = InAppFont.fromName(""),
)
