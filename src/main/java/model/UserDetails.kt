package model

/** The user's properties, userId and phone among them. */
class UserDetails(val properties: Map<String, Any?>) {
    val userId get() = properties["userId"]?.toString()
    val phone get() = properties["phone"]?.toString()
}
