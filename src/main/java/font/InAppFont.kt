package font

import android.graphics.Typeface

/** The typeface of in-app messages. */
class InAppFont(val typeface: Typeface) {
    companion object {
        /** A font family such as "serif"; an empty or unknown name gives the default typeface. */
        @JvmStatic
        fun fromName(name: String?): InAppFont =
            InAppFont(if (name.isNullOrEmpty()) Typeface.DEFAULT else Typeface.create(name, Typeface.NORMAL))
    }
}
