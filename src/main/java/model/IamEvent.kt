package model

/** A recorded event, as in-app messaging sees it. */
class IamEvent(val key: String, val segmentation: Map<String, Any>, val userDetails: UserDetails?)
